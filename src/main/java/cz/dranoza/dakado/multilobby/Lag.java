/*
 * Reports host load and file-handle counts from the JVM's OperatingSystemMXBean. getUsageString
 * compares the load average with the available CPU count to pick a coloured status line. getFiles
 * and getMaxFiles call the bean's public get methods by reflection and return the text of the last
 * one whose name has the wanted prefix, or null when no such method exists.
 */
package cz.dranoza.dakado.multilobby;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.md_5.bungee.api.ChatColor;

public class Lag
{
    /**
     * One bean instance is shared by the load and CPU reads. The reflective methods fetch their
     * own.
     */
    static OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
    
    public static String getUsageString()
    {
        double load = Lag.getSystemLoad();
        int proc = Lag.getSystemCPUs();
        
        // Either load > proc or load <= proc always holds, so this start value is always replaced.
        String usage = "" + ChatColor.GREEN;
        
        // Each later check overrides the earlier ones. With 8 CPUs: load 3 gives smooth (6 < 8),
        // load 5 or 8 gives pressure (not above 8), load 9 gives critical. The -1 check comes last
        // because -1*2 < proc would otherwise select the smooth message.
        if(load > proc)
            usage = ChatColor.GOLD + "System load: " + ChatColor.DARK_RED + load + " - " + ChatColor.DARK_RED + "Critical system overload!";
        
        if(load <= proc)
            usage = ChatColor.GOLD + "System load: " + ChatColor.YELLOW + load + " - System works under pressure!";
        
        if(load*2 < proc)
            usage = ChatColor.GOLD + "System load: " + ChatColor.GREEN + load + " - System runs smoothly and clearly!";
        
        // The load average is -1 where the platform does not provide it
        if(load == -1)
            usage = ChatColor.GOLD + "System load: " + ChatColor.GRAY + "Supported only in Unix systems!";
        
        // The CPU count line is appended in every case, including when the load is unsupported.
        usage = usage + "\n" + ChatColor.GOLD + "Available CPUs: " + ChatColor.RED + proc;
        
        return usage;
    }
    
    public static double getSystemLoad()
    {
        return Lag.system.getSystemLoadAverage();
    }
    
    public static int getSystemCPUs()
    {
        return Lag.system.getAvailableProcessors();
    }
    
    public static String getFiles()
    {
        final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        String value = null;
        for (final Method method : operatingSystemMXBean.getClass().getDeclaredMethods())
        {
            // The bean's runtime class is scanned, so platform-specific getters not on the
            // interface are reached too.
            method.setAccessible(true);
            if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers()))
            {
                Object obj;
                try
                {
                    // Getters that need arguments fail here with an exception instead of a value.
                    obj = method.invoke(operatingSystemMXBean);
                } catch (final Exception e)
                {
                    // A failure is kept as the value, so a matching getter that throws yields the
                    // exception's text instead of a number.
                    obj = e;
                }
                // On Unix JVMs whose bean has getOpenFileDescriptorCount this captures the open
                // handle count. Elsewhere nothing matches and null is returned.
                if(method.getName().startsWith("getOpenFile"))
                    value = obj.toString();
            }
        }
        
        return value;
    }
    
    public static String getMaxFiles()
    {
        final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();
        String value = null;
        for (final Method method : operatingSystemMXBean.getClass().getDeclaredMethods())
        {
            method.setAccessible(true);
            if (method.getName().startsWith("get") && Modifier.isPublic(method.getModifiers()))
            {
                Object obj;
                try
                {
                    obj = method.invoke(operatingSystemMXBean);
                } catch (final Exception e)
                {
                    obj = e;
                }
                // Matches getMaxFileDescriptorCount where the bean provides it, and otherwise
                // leaves value null.
                if(method.getName().startsWith("getMaxFile"))
                    value = obj.toString();
            }
        }
        
        return value;
    }
}
