/*
 * Keeps a map from player name to country code for per-country lobby balancing. A GeoIP database
 * is opened once, a country is looked up asynchronously on login, and the player's entry is
 * dropped on logout.
 */
package cz.dranoza.dakado.multilobby.country;

import com.maxmind.geoip.LookupService;
import cz.dranoza.dakado.multilobby.MultiLobby;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Data
{
	/**
	 * Values are a country code that has a configured lobby list, or "default".
	 */
	public static Map<String, String> playercountry;
	static LookupService ls = null;
	
	/**
	 * The map stays null until this runs, so lookups and logins must come after it.
	 */
	public static void enableCountryBalancer()
	{
		// A concurrent map is used because the async login tasks write to it.
		playercountry = new ConcurrentHashMap<String, String>();
		try
		{ ls = new LookupService(getDatabaseFile()); }
		catch (IOException e)
		{ e.printStackTrace(); }
	}
	
	public static String getPlayerCountry(String playername)
	{
		// Unknown players, including those whose async lookup has not finished yet, get "default".
		if (playercountry.containsKey(playername))
		{ return playercountry.get(playername); }
		return "default";
	}
	
	public static void playerLogin(final ProxiedPlayer player, final String ip)
	{
		ProxyServer.getInstance().getScheduler().runAsync(MultiLobby.plugin, new Runnable()
		{
			public void run()
			{
				String code = ls.getCountry(ip).getCode();
				// A code with an empty or missing "per-country-lobby" list is stored as "default",
				// so Balancer needs no second fallback.
				if (MultiLobby.cfg.getStringList("per-country-lobby." + code).size() >= 1) playercountry.put(player.getName(), code);
				else playercountry.put(player.getName(), "default");
			}
		});
	}
	
	public static void playerLogout(String playername)
	{ if (playercountry.containsKey(playername)) playercountry.remove(playername); }
	
	public static File getDatabaseFile()
	{
		// The path is relative to the proxy's working directory.
		try
		{ return new File("plugins/GeoIP.dat"); }
		catch (Exception e)
		{
			System.out.println("************************************");
			System.out.println("FATAL ERROR WHILE LOADING MULTILOBBY!");
			System.out.println("It seems like you have enabled per ");
			System.out.println("country lobby but file plugins/GeoIP.dat");
			System.out.println("has not been found! Fix the problem and");
			System.out.println("restart your BungeeCord or you run into");
			System.out.println("serious issues!");
			System.out.println("************************************");
		}
		return null;
	}
}
