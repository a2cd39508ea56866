/*
 * Handles /glag: after the shared spam check and a permission check on ml.admin or ml.glag, it
 * reports proxy uptime, usage from Lag, JVM memory, open files, player count and the main group.
 * It then prints one line per server, taken from the main group or from a group named in the
 * single argument. Per-server counts come from StatusManager when both offline detection and
 * external glag are enabled, and otherwise from the proxy's own server list.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.BalancingGroup;
import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.GroupManager;
import cz.dranoza.dakado.multilobby.Lag;
import cz.dranoza.dakado.multilobby.MultiLobby;
import cz.dranoza.dakado.multilobby.StatusManager;
import cz.dranoza.dakado.multilobby.util.TimeFormat;

import java.util.List;
import java.util.Random;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class Glag extends Command {
    public Glag() {
        super("glag");
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (Config.cmdcooldown && MultiLobby.cmdlist.contains(sender.getName()) && !sender.hasPermission("ml.admin") && !sender.hasPermission("ml.bypass")) {
            sender.sendMessage(Config.spamblock);
            System.out.println("(MultiLobby) Command /glag blocked for spam! (" + sender.getName() + ")");
            return;
        }
        // The name is recorded even if the permission check below fails.
        MultiLobby.cmdlist.add(sender.getName());
        if (!sender.hasPermission("ml.admin") && !(sender.hasPermission("ml.glag"))) {
            sender.sendMessage(ChatColor.RED + Config.noperm);
        } else {
            // Milliseconds since MultiLobby.starttime, later formatted by TimeFormat.getTime.
            long uptime = System.currentTimeMillis() - MultiLobby.starttime;
            String serverUsage = Lag.getUsageString();
            // Bytes are divided twice by 1024 with integer truncation, so 1610612736 bytes gives
            // 1536 MB.
            Long memoryMax = Runtime.getRuntime().maxMemory() / 1024L / 1024L;
            Long memoryAllocated = Runtime.getRuntime().totalMemory() / 1024L / 1024L;
            Long memoryFree = Runtime.getRuntime().freeMemory() / 1024L / 1024L;
            // The regex turns an ampersand colour code into the section-sign form, so "&6" becomes
            // "§6".
            sender.sendMessage("&6Uptime: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + TimeFormat.getTime(uptime));
            sender.sendMessage(serverUsage);

            sender.sendMessage("&6Maximum memory: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + memoryMax + " MB.");
            sender.sendMessage("&6Allocated memory: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + memoryAllocated + " MB.");
            sender.sendMessage("&6Free memory: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + memoryFree + " MB.");

            try {
                // A null result and any exception from Lag both fall back to the same "linux only"
                // message.
                if(Lag.getFiles() == null) sender.sendMessage("&6Files: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + ChatColor.GRAY + "Supported only on linux systems!");
                else sender.sendMessage("&6Files: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + Lag.getFiles() + "/" + Lag.getMaxFiles());
            } catch(Exception e) {
                sender.sendMessage("&6Files: &c".replaceAll("(&([a-f-l0-9]))", "§$2") + ChatColor.GRAY + "Supported only on linux systems!");
            }
            sender.sendMessage("&6Players: ".replaceAll("(&([a-f-l0-9]))", "§$2") + ChatColor.RED +  MultiLobby.plugin.getProxy().getOnlineCount());

            // This is printed as the main group even when an argument selects another group for
            // the server list below.
            sender.sendMessage("&6Main group: ".replaceAll("(&([a-f-l0-9]))", "§$2") + ChatColor.RED +  GroupManager.getMainGroup().getName());

            List<String> servers = GroupManager.getMainGroup().getServers();

            BalancingGroup group;
            if(args.length == 1) {
                group = GroupManager.getGroupByName(args[0]);
                // An unknown group ends the command here, after all the general stats have already
                // been sent.
                if(group == null) {
                    sender.sendMessage(ChatColor.RED + "Group " + args[0] + " does not exist!");
                    return;
                }
                servers = group.getServers();
            }

            for(String s : servers) {
                String status = "";
                if(Config.offlinedetection) {
                    status = "(Online)";
                    // The status text stays empty unless offline detection is on.
                    if(!StatusManager.isOnline(s)) status = ChatColor.DARK_RED + "(Offline)";
                }
                ChatColor color = ChatColor.GREEN;

                if(Config.offlinedetection && Config.externalglag) {
                    sender.sendMessage("&6Server &a".replaceAll("(&([a-f-l0-9]))", "§$2") + s + ChatColor.GOLD + ", " + ChatColor.RED + StatusManager.getPlayers(s) + ChatColor.GOLD + "/" + StatusManager.getMaxPlayers(s) + " players. " + color + status);
                }else {
                    try {
                        sender.sendMessage("&6Server &a".replaceAll("(&([a-f-l0-9]))", "§$2") + s + ChatColor.GOLD + ", " + ChatColor.RED + MultiLobby.plugin.getProxy().getServerInfo(s).getPlayers().size() + ChatColor.GOLD + " players. " + color + status);
                    } catch(NullPointerException e) {
                        sender.sendMessage("&6Server &a".replaceAll("(&([a-f-l0-9]))", "§$2") + s + ChatColor.RED + " does not exist in bungee!");
                    }
                }
            }
        }
    }

    public static String getRandomAnniversaryColor() {
        // nextInt(9) gives 0 to 8, so the result ranges from "&1" to "&9".
        int number = new Random().nextInt(9) + 1;
        String column = "&" + number;
        return column;
    }
}
