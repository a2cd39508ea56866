package cz.dranoza.dakado.multilobby.country;

import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class Balancer
{
	public static ServerInfo getLobbyBalancedByPlayersCountry(ProxiedPlayer player)
	{ return BungeeCord.getInstance().getServerInfo(getLobbyWithMinumumPlayersByCountry(Data.getPlayerCountry(player.getName()))); }
	
	/**
	 * Countries with no per-country-lobby list use the "default" list.
	 */
	private static String getLobbyWithMinumumPlayersByCountry(String country)
	{
		String lobby = "null";
		if (MultiLobby.cfg.getStringList("per-country-lobby." + country).size() < 1) country = "default";
		// Only servers the proxy knows, with fewer than 500 players, can be chosen. If none
		// qualifies, the string "null" is returned. On ties the first listed server wins, since
		// equal counts are skipped.
		int i_lowest = 500;
		for(String server : MultiLobby.cfg.getStringList("per-country-lobby." + country))
		{
			if (BungeeCord.getInstance().getServerInfo(server) == null || BungeeCord.getInstance().getServerInfo(server).getPlayers().size() >= i_lowest) continue;
			lobby = server;
			i_lowest = BungeeCord.getInstance().getServerInfo(server).getPlayers().size();
		}
		return lobby;
	}
}
