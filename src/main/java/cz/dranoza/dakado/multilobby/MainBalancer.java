/*
 * Balances player connections on a BungeeCord proxy across groups of backend servers by rewriting
 * the target of each ServerConnectEvent. When switch limiting is enabled, onConnect first counts
 * connects per player name in a shared map, which startResetMaxCons empties on a schedule, and it
 * kicks anyone over the limit. It then picks a group and asks getNextServer for a member. For a
 * first join with forced login this is the login group; otherwise it is the group of the requested
 * server, and permission redirects can replace either. getNextServer keeps a round-robin cursor
 * per group name in a static map. Counts are only reset once startResetMaxCons has been called.
 */
package cz.dranoza.dakado.multilobby;

import cz.dranoza.dakado.multilobby.util.ClearChat;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;

public class MainBalancer implements Listener {

	/**
	 * Maps a group name to the index of the server to hand out next; it is only touched inside the
	 * synchronized getNextServer, so a plain HashMap suffices.
	 */
	private static final Map<String, Integer> nextserver = new HashMap<>();
	/**
	 * Maps a player name to the number of connects since the last clear; it is concurrent because
	 * the scheduler thread clears it while connect events update it.
	 */
	private static final Map<String, Integer> connects = new ConcurrentHashMap<>();

	public static void startResetMaxCons() {
		// Clears all counts 5 seconds after start and then every Config.switchClearInterval
		// seconds, so the limit applies to fixed windows, not to a sliding period per player.
		ProxyServer.getInstance().getScheduler().schedule(MultiLobby.plugin, new Runnable() {
			@Override
			public void run() {
				try {
					connects.clear();
				} catch (Exception ignored) {
				}
			}
		}, 5, Config.switchClearInterval, TimeUnit.SECONDS);
	}

	public static void onConnect(ServerConnectEvent event) {
		if (Config.limitSwitches) {
			if (connects.containsKey(event.getPlayer().getName())) {
				connects.put(event.getPlayer().getName(), connects.getOrDefault(event.getPlayer().getName(), 0) + 1);
			} else {
				connects.put(event.getPlayer().getName(), 1);
			}
			// With maxSwitches 3, the fourth connect inside one window raises the count to 4,
			// which is greater than 3, so the player is disconnected; the kicked attempt is
			// counted too.
			if (connects.getOrDefault(event.getPlayer().getName(), 0) > Config.maxSwitches) {
				if (Config.debug) {
					System.out.println("(MultiLobby) Player " + event.getPlayer().getName() + " reached maximum rejoins and has been kicked out.");
				}
				// Turns & colour codes into section-sign codes, e.g. "&cFull" becomes "§cFull";
				// only 0-9, a-f, k-o and r are converted.
				event.getPlayer().disconnect(Config.exceededMessage.replaceAll("(&([a-fk-or0-9]))", "§$2"));
				return;
			}
		}
		// A player with no current server is joining the proxy for the first time, so this branch
		// handles initial logins and always returns.
		if (event.getPlayer().getServer() == null) {
			MultiLobby.joinspersec++;
			String targetname = null;
			if (Config.forcelogingroup) {
				BalancingGroup bal = null;
				try {
					bal = GroupManager.getLoginGroup();
					if (bal == null) {
						System.out.println("(MultiLobby) You have force login ENABLED, but no login group defined!");
						return;
					}
					// The loop does not break, so the last matching permission whose target group
					// exists decides the group.
					for (PermissionRedirect pre : bal.getRedirects()) {
						if (event.getPlayer().hasPermission(pre.getPermission())) {
							if (GroupManager.getGroupByName(pre.getTargetGroup()) != null) {
								bal = GroupManager.getGroupByName(pre.getTargetGroup());
								if (Config.debug) {
									System.out.println("(MultiLobby) Redirecting player based on " + pre.getPermission() + " to " + bal.getName());
								}
							}
						}
					}
					if (!bal.isBalancing()) {
						if (Config.debug) {
							System.out.println("(MultiLobby) Group " + bal.getName() + " has disabled balancing!");
						}
						return;
					}
					targetname = getNextServer(bal.getName());
					if (targetname == null) {
						if (Config.debug) {
							System.out.println("(MultiLobby) There is 0 online servers in the " + bal.getName() + " group!");
						}
						return;
					}
					ServerInfo target = MultiLobby.plugin.getProxy().getServerInfo(targetname);
					event.setTarget(target);
					if (Config.debug) {
						System.out.println("(MultiLobby) Redirecting a new player " + event.getPlayer().getName() + " to server " + target.getName());
					}
					if (bal.isClearChat()) {
						ClearChat.clearChat(event.getPlayer());
					}
				} catch (Exception e) {
					if (Config.debug) {
						e.printStackTrace();
					}
					System.out.println("(MultiLobby) Target server " + targetname + " does not exist!");
					System.out.println("(MultiLobby) You have missconfigured/miss-spelled server names in MultiLobby config and/or you have wrongly configured server groups!");
					System.out.println("(MultiLobby) Please do not report this as a bug (it is not a bug), fix your config!");
					return;
				}
				return;
			} else {
				// Without forced login, the group is the one that contains the requested server,
				// and no permission redirects are applied on first join.
				BalancingGroup bal = GroupManager.getGroupByServer(event.getTarget().getName());
				if (bal != null) {
					if (!bal.isBalancing()) {
						if (Config.debug) {
							System.out.println("(MultiLobby) Group " + bal.getName() + " has disabled balancing!");
						}
						return;
					}
					try {
						targetname = getNextServer(bal.getName());
						event.setTarget(MultiLobby.plugin.getProxy().getServerInfo(targetname));
					} catch (Exception e) {
						if (Config.debug) {
							e.printStackTrace();
						}
						System.out.println("(MultiLobby) Target server " + targetname + " does not exist!");
						System.out.println("(MultiLobby) You have missconfigured/miss-spelled server names in MultiLobby config and/or you have wrongly configured server groups!");
						System.out.println("(MultiLobby) Please do not report this as a bug (it is not a bug), fix your config!");
					}
					if (bal.isClearChat()) {
						ClearChat.clearChat(event.getPlayer());
					}
				}
			}
			return;
		}
		// Ignored names skip balancing only for switches between servers, because first joins
		// returned above.
		if (Config.ignored.contains(event.getPlayer().getName())) {
			if (Config.debug) {
				System.out.println("(MultiLobby) Player " + event.getPlayer().getName() + " is connecting directly to " + event.getTarget().getName());
			}
			return;
		}
		// If the requested server belongs to no group, grp is null; the loop then throws, the
		// empty catch swallows it, and the event keeps its original target.
		BalancingGroup grp = GroupManager.getGroupByServer(event.getTarget().getName());
		try {
			for (PermissionRedirect pre : grp.getRedirects()) {
				if (event.getPlayer().hasPermission(pre.getPermission())) {
					if (GroupManager.getGroupByName(pre.getTargetGroup()) != null) {
						grp = GroupManager.getGroupByName(pre.getTargetGroup());
						if (Config.debug) {
							System.out.println("(MultiLobby) Redirecting player based on " + pre.getPermission() + " to " + grp.getName());
						}
					}
				} else {
					if (Config.debug) {
						System.out.println("(MultiLobby) Player " + event.getPlayer().getName() + " not redirected because he does not have " + pre.getPermission());
					}
				}
			}
		} catch (Exception e) {
		}
		if (grp != null) {
			if (!grp.isBalancing()) {
				if (Config.debug) {
					System.out.println("(MultiLobby) Group " + grp.getName() + " has disabled balancing!");
				}
				return;
			}
			// Uses the group chosen after redirects, so a player moving within that group keeps
			// the requested server when internal balancing is off.
			if (!grp.isInternalBalancing() && grp.getServers().contains(event.getPlayer().getServer().getInfo().getName())) {
				if (Config.debug) {
					System.out.println("(MultiLobby) Player " + event.getPlayer().getName() + " is switching between servers of the same group with disabled internal balancing, so he is getting directly connected to: " + event.getTarget().getName());
				}
				return;
			}
			// When no server is chosen or the proxy knows no server by that name, the lookup
			// yields null and the player is disconnected with the red nolobbyonline message.
			ServerInfo target = MultiLobby.plugin.getProxy().getServerInfo(getNextServer(grp.getName()));
			if (target != null) {
				if (grp.isClearChat()) {
					ClearChat.clearChat(event.getPlayer());
				}
				if (Config.debug) {
					System.out.println("(MultiLobby) Balancing player " + event.getPlayer().getName() + " into " + grp.getName() + " group!");
				}
				event.setTarget(target);
			} else {
				if (Config.debug) {
					System.out.println("(MultiLobby) Disconnecting player " + event.getPlayer().getName() + " because there is no available server in " + grp.getName() + " group!");
				}
				event.setCancelled(true);
				TextComponent message = new TextComponent(Config.nolobbyonline);
				message.setColor(ChatColor.RED);
				event.getPlayer().disconnect(message);
			}
		}
	}

	/**
	 * Synchronized so that reading and advancing a group's cursor cannot interleave between
	 * concurrent connect events.
	 */
	public static synchronized String getNextServer(String groupname) {
		BalancingGroup grp = GroupManager.getGroupByName(groupname);
		if (grp == null) {
			return null;
		}
		if (nextserver.containsKey(groupname)) {
			if (nextserver.get(groupname) == null) {
				System.out.println("(MultiLobby) Could not find next server in the balancer: " + groupname + ", resetting balancer...");
				nextserver.put(groupname, 0);
			}
			if (Config.offlinedetection) {
				// Round-robin over up to 20 candidates, skipping offline or full servers
				for (int i = 0; i < 20; i++) {
					int index = nextserver.get(groupname);
					String server;
					nextserver.remove(groupname);
					// The cursor wraps to 0 after the last server; with 3 servers, index 2 hands
					// out server 2 and stores 0.
					if ((index + 1) >= grp.getServers().size()) {
						nextserver.put(groupname, 0);
					} else {
						nextserver.put(groupname, index + 1);
					}
					// Up to 20 draws are made, so with 3 servers each one is checked up to 7
					// times, while a group larger than 20 cannot have all of its servers checked
					// in one call.
					server = grp.getServers().get(index);
					if (StatusManager.isOnline(server)) {
						// A server counts as full once its player count reaches its maximum.
						if (StatusManager.getMaxPlayers(server) > StatusManager.getPlayers(server)) {
							return server;
						}
					}
				}
				return null;
			} else {
				// Without offline detection, the next server is returned whatever its status.
				int index = nextserver.get(groupname);
				nextserver.remove(groupname);
				if ((index + 1) >= grp.getServers().size()) {
					nextserver.put(groupname, 0);
				} else {
					nextserver.put(groupname, index + 1);
				}
				return grp.getServers().get(index);
			}
		}
		// The first request for a group seeds the cursor at 0 and then takes the cursor path above
		// itself.
		nextserver.put(groupname, 0);
		// The cursor is already seeded before these checks, so a later call for the same group
		// takes the cursor path.
		if (grp.getServers() == null) {
			System.out.println("(MultiLobby) FATAL ERROR: Could not fiend any servers for the balancing group: " + groupname);
			return null;
		}
		if (grp.getServers().size() == 0) {
			System.out.println("(MultiLobby) FATAL ERROR: Could not fiend any servers for the balancing group: " + groupname);
			return null;
		}
		// Recurses once; the cursor now exists, so the call takes the cursor branch and returns
		// the server at index 0 or the next usable one.
		return getNextServer(groupname);
	}
}
