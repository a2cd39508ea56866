/*
 * Tracks whether backend servers respond by pinging each server of every balancing group on a
 * repeating proxy task and storing player counts under the server name. Ping callbacks write into
 * concurrent maps that isOnline and getMaxPlayers read, and a failed ping stores OFFLINE_STATUS in
 * both. Those reads only have data after startPing has run, and stopPing cancels the tasks it
 * recorded. getPlayers instead counts the players connected through this proxy.
 */
package cz.dranoza.dakado.multilobby;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class StatusManager {

	/**
	 * Stored as both counts for an unreachable server, so getMaxPlayers returns -1 for it.
	 */
	public static final int OFFLINE_STATUS = -1;
	
	static Map<String, Integer> players = new ConcurrentHashMap<String, Integer>();
	static Map<String, Integer> maxPlayers = new ConcurrentHashMap<String, Integer>();
	private static List<ScheduledTask> tasks = new ArrayList<ScheduledTask>();
	
	public static void startPing() {
		if(Config.extraDebug) {
			System.out.println("(MultiLobby) Starting offline detection system...");
		}
		// A server listed in two groups gets two tasks that write the same keys.
		for(BalancingGroup group : Config.groups.values()) {
			try {
				for(String s : group.getServers()) {
					if(Config.extraDebug) {
						System.out.println("(MultiLobby) Starting offline detection for: " + s);
					}
					// The first ping runs 5 seconds after start, and later pings follow every
					// Config.detectioninterval seconds.
					ScheduledTask t = ProxyServer.getInstance().getScheduler().schedule(MultiLobby.plugin, new Runnable() {
						@Override
						public void run() {
							try {
								// getServerInfo returns null for a name the proxy does not know,
								// so this call throws and the catch below logs it in debug mode.
								// The server's map entries then stay absent.
								MultiLobby.plugin.getProxy().getServerInfo(s).ping(new Callback<ServerPing>(){
									@Override
									public void done(ServerPing result, Throwable error) {
										if(error == null) {
											players.put(s, result.getPlayers().getOnline());
											maxPlayers.put(s, result.getPlayers().getMax());
										}
										else {
											if(Config.debug) {
												System.out.println("Server " + s + " is offline: " + error.getMessage());
											}
											players.put(s, OFFLINE_STATUS);
											maxPlayers.put(s, OFFLINE_STATUS);
											if(Config.extraDebug) {
												error.printStackTrace();
											}
										}
									}
									
								});
							}catch(Exception e) {
								if(Config.debug) {
									System.out.println("(MultiLobby) Server not found or invalid: " + s);
								}
							}
						}
					}, 5, Config.detectioninterval, TimeUnit.SECONDS);
					tasks.add(t);
				}
			}
			catch(Exception e) {
				System.out.println("(MultiLobby) INCCORECT CONFIGURATION for the group: " + group.getName());
				e.printStackTrace();
			}
		}
	}
	public static boolean isOnline(String server) {
		// A server that has never been pinged counts as offline, so it reads false until its first
		// successful ping.
		if(!maxPlayers.containsKey(server)) { // New server
			return false;
		}
		if(maxPlayers.get(server) == OFFLINE_STATUS) {
			return false;
		}
		return true;
		
	}
	/**
	 * Returns 0 for a server with no ping result yet and -1 after a failed ping.
	 */
	public static int getMaxPlayers(String server) {
		if(maxPlayers.containsKey(server)) {
			return maxPlayers.get(server);
		}
		return 0;
	}

	public static void stopPing() {
		for(ScheduledTask task : tasks) {
			task.cancel();
		}
	}
	public static int getPlayers(String target) {
		return getPlayers(MultiLobby.plugin.getProxy().getServerInfo(target));
	}
	/**
	 * Counts the players this proxy has on that server, not the pinged count; a null server gives
	 * 0.
	 */
	public static int getPlayers(ServerInfo s) {
		if(s==null) {
			return 0;
		}
		return s.getPlayers().size();
	}

}
