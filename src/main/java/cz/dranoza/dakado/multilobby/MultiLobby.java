/*
 * Sets up a BungeeCord plugin: it loads the config, registers the listeners and commands that the
 * Config flags select, and starts scheduled tasks for the spam-list reset, the connection-limit
 * reset, offline detection and stats printing. Static helpers send players to servers of balancing
 * groups taken from GroupManager and Config.groups, and the group's first server is the default
 * target. The chat handler runs three steps in order on each event: a per-server command
 * blacklist, slash-server shortcuts throttled through cmdlist, and shared chat that copies
 * formatted messages to the servers of the sender's group. The static fields are shared with the
 * scheduled tasks and, through MultiLobby.plugin, with other classes.
 */
package cz.dranoza.dakado.multilobby;

import cz.dranoza.dakado.multilobby.api.MultiLobbyAPI;
import cz.dranoza.dakado.multilobby.api.MultiLobbyAPIImpl;
import cz.dranoza.dakado.multilobby.commands.Find;
import cz.dranoza.dakado.multilobby.commands.ForceSend;
import cz.dranoza.dakado.multilobby.commands.GBalance;
import cz.dranoza.dakado.multilobby.commands.Ggsend;
import cz.dranoza.dakado.multilobby.commands.Glag;
import cz.dranoza.dakado.multilobby.commands.Glist;
import cz.dranoza.dakado.multilobby.commands.Gsay;
import cz.dranoza.dakado.multilobby.commands.Gsend;
import cz.dranoza.dakado.multilobby.commands.Lobby;
import cz.dranoza.dakado.multilobby.commands.MlInfo;
import cz.dranoza.dakado.multilobby.commands.Mldebug;
import cz.dranoza.dakado.multilobby.commands.Mlreload;
import cz.dranoza.dakado.multilobby.commands.Player;
import cz.dranoza.dakado.multilobby.eventpriority.High;
import cz.dranoza.dakado.multilobby.eventpriority.Highest;
import cz.dranoza.dakado.multilobby.eventpriority.Low;
import cz.dranoza.dakado.multilobby.eventpriority.Lowest;
import cz.dranoza.dakado.multilobby.eventpriority.Normal;
import cz.dranoza.dakado.multilobby.events.KickEvent;
import cz.dranoza.dakado.multilobby.events.PingEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.model.user.User;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.event.EventHandler;

public class MultiLobby extends Plugin implements Listener{

	/**
	 * Chat events add names to this list and a scheduled task on another thread clears it, so a
	 * copy-on-write list is used. A name stays listed for at most one 5-second window.
	 */
	public static List<String> cmdlist = new CopyOnWriteArrayList<String>();  //List of players spamming command
	public static int nextlobby;
	public static long starttime;
	/**
	 * Set at the start of onEnable so that the static helpers and StatusManager can reach the
	 * proxy and its scheduler; it is null before enable.
	 */
	public static Plugin plugin;
	Map<String, Long> durationlist = new HashMap<String, Long>();
	public static Configuration cfg;
	/**
	 * The printinfo task divides each counter by printInfoInterval with integer division and then
	 * resets it, so 12 pings in 5 seconds print as 2 pings/s.
	 */
	public static int joinspersec = 0, pingspersec = 0;
	
	
	
    public void onEnable() {
    	plugin = this;
    	System.out.println("(MultiLobby) Loading...");
		// Must run before everything below, because each later branch reads Config flags.
		Config.loadConfig();
        getProxy().getPluginManager().registerListener(this, new MainBalancer());
        nextlobby = 0;
        getProxy().getPluginManager().registerListener(this, this);
        if(Config.motdenabled) {
        	getProxy().getPluginManager().registerListener(this, new PingEvent());
        }
        if(Config.kickmove) {
        	getProxy().getPluginManager().registerListener(this, new KickEvent());
        }
        starttime=System.currentTimeMillis();
        // Reset the slash-server spam list every 5 seconds
        ProxyServer.getInstance().getScheduler().schedule(this, new Runnable()
        {
            public void run()
            {
        			// Clearing the list lets each player make one slash-server switch per 5-second
        			// window. The first clear runs 5 seconds after enable.
        			cmdlist.clear();
            }
        }, 5000, 5000, TimeUnit.MILLISECONDS);
        
        if(Config.limitSwitches) {
        	MainBalancer.startResetMaxCons();
        }
        if(Config.offlinedetection) {
        	System.out.println("(MultiLobby) Offline detection enabled!");
        	StatusManager.startPing();
        }
        else {
        	// Without offline detection StatusManager never starts pinging, so external glag is
        	// switched off and the config error is logged.
        	if(Config.externalglag) {
        		Config.externalglag = false;
        		System.out.println("(MultiLobby) Config error: You cannot use external glag without offline detection!");
        	}
        }
        if(Config.printinfo) {
            ProxyServer.getInstance().getScheduler().schedule(this, new Runnable()
            {
                public void run()
                {
                    // Used RAM is total minus free heap, divided twice by 1024. For example,
                    // 536870912 bytes prints as 512MB.
                    System.out.println("Load avg: " + Lag.getSystemLoad() + " | Players: "+plugin.getProxy().getOnlineCount() + " | RAM: " + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024 / 1024 + "MB | " + joinspersec/Config.printInfoInterval + " joins/s" + " | " + pingspersec/Config.printInfoInterval + " pings/s");
                    // The counters are reset after each print, so each line covers only its own
                    // interval.
                    joinspersec = 0;
                    pingspersec = 0;
                }
            }, Config.printInfoInterval, Config.printInfoInterval, TimeUnit.SECONDS);
        }
        if(cfg.getBoolean("lobbycommand")) {
        	getProxy().getPluginManager().registerCommand(this, new Lobby());
        }
        getProxy().getPluginManager().registerCommand(this, new Mldebug());
        if(Config.glist) {
        	getProxy().getPluginManager().registerCommand(this, new Glist());
        }
        getProxy().getPluginManager().registerCommand(this, new Mlreload());
        getProxy().getPluginManager().registerCommand(this, new Glag());
        getProxy().getPluginManager().registerCommand(this, new GBalance());
        getProxy().getPluginManager().registerCommand(this, new MlInfo());
        getProxy().getPluginManager().registerCommand(this, new Gsay());
        getProxy().getPluginManager().registerCommand(this, new Gsend());
        getProxy().getPluginManager().registerCommand(this, new Ggsend());
        getProxy().getPluginManager().registerCommand(this, new ForceSend());
        if(Config.player) {
            getProxy().getPluginManager().registerCommand(this, new Player());
            getProxy().getPluginManager().registerCommand(this, new Find());
        }
        // A priority listener is registered only when the string exactly matches one of these five
        // values. Any other value, including lowercase, registers none.
        if(Config.multilobby_priority.equals("LOWEST")) {
        	getProxy().getPluginManager().registerListener(this, new Lowest());
        }
        if(Config.multilobby_priority.equals("LOW")) {
        	getProxy().getPluginManager().registerListener(this, new Low());
        }
        if(Config.multilobby_priority.equals("NORMAL")) {
        	getProxy().getPluginManager().registerListener(this, new Normal());
        }
        if(Config.multilobby_priority.equals("HIGH")) {
        	getProxy().getPluginManager().registerListener(this, new High());
        }
        if(Config.multilobby_priority.equals("HIGHEST")) {
        	getProxy().getPluginManager().registerListener(this, new Highest());
        }
        System.out.println("(MultiLobby) Successfuly enabled!");
    }
    static MultiLobbyAPI api = null;
    
	/**
	 * The API object is created on the first call, and the same instance is returned afterwards.
	 */
	public static MultiLobbyAPI getInstance() {
		if(api == null) {
			api = new MultiLobbyAPIImpl();
		}
		return api;
	}
	public void onDisable() {
    	// Cancels the tasks that StatusManager recorded; if it never scheduled any, nothing
    	// happens.
    	StatusManager.stopPing();
		System.out.println("(MultiLobby) Plugin disabled!");
	}
    @EventHandler
    public void onPing(ProxyPingEvent e) {
    	// Counted here and reset by the printinfo task.
    	pingspersec++;
    }
    /**
     * Connects to the first server of the main group without checking whether it is online. A
     * missing main group or an unknown server only logs and returns. An empty server list throws
     * IndexOutOfBoundsException out of this method.
     */
    public static void joinFallbackLobby(ProxiedPlayer p) {
    	if(GroupManager.getMainGroup() == null) {
        	System.out.println("(MultiLobby) Config error: There is no main group set!");
        	return;
        }
        else {
        	if(plugin.getProxy().getServerInfo(GroupManager.getMainGroup().getServers().get(0))==null) {
        		System.out.println("(MultiLobby) Target server " + GroupManager.getMainGroup().getServers().get(0) + " does not exist!");
        		return;
        	}
			p.connect(plugin.getProxy().getServerInfo(GroupManager.getMainGroup().getServers().get(0)));
        }
    }
    public static void directJoin(ProxiedPlayer p, int i) {
		// The index is 1-based, so i = 1 picks the first server at position 0, while i = 0 becomes
		// -1 and throws.
		i--;
    	if(GroupManager.getMainGroup()==null) {
        	System.out.println("(MultiLobby) Config error: There is no main group set!");
        	return;
        }
        else {
        	if(plugin.getProxy().getServerInfo(GroupManager.getMainGroup().getServers().get(i))==null) {
        		System.out.println("(MultiLobby) Target server " + GroupManager.getMainGroup().getServers().get(i) + " does not exist!");
        		return;
        	}
			// The player's name is in Config.ignored only while connect is being called and is
			// removed as soon as it returns.
			Config.ignored.add(p.getName());
			p.connect(plugin.getProxy().getServerInfo(GroupManager.getMainGroup().getServers().get(i)));
			Config.ignored.remove(p.getName());
        }
    }
    public static void sendPlayerToGroup(ProxiedPlayer p, String g) {
    	// g is a key of Config.groups. The player always goes to the group's first server,
    	// whatever its load or status.
    	if(Config.groups.get(g)==null) {
        	System.out.println("(MultiLobby) Error: There is no group: " + g);
        	return;
        }
    	if(plugin.getProxy().getServerInfo(Config.groups.get(g).getServers().get(0))==null) {
    		System.out.println("(MultiLobby) Target server " + Config.groups.get(g).getServers().get(0) + " does not exist!");
    		return;
    	}
    	p.connect(plugin.getProxy().getServerInfo(Config.groups.get(g).getServers().get(0)));
    }
    /**
     * Precondition: target must be a server name the proxy knows. onChat calls this only after
     * getServerInfo returned a non-null server the player can access.
     */
    public static void directJoin(ProxiedPlayer p, String target) {
		Config.ignored.add(p.getName());
		p.connect(plugin.getProxy().getServerInfo(target));
		Config.ignored.remove(p.getName());
    }
    /**
     * Scans Config.lobies in order and returns the first one StatusManager reports online, or null
     * when none is. isOnline is false until a server's first successful ping, so right after
     * startup this returns null.
     */
    public static String getFirstOnlineLobby() {
    	for(String k : Config.lobies) {
    		if(StatusManager.isOnline(k)) {
    			return k;
    		}
    	}
    	return null;
    }
	/**
	 * Returns the LuckPerms prefix, or the empty string when LuckPerms is not installed, the user
	 * has no prefix, or the lookup throws. Failures are logged only when sharedChatDebug is on.
	 */
	public static String getPrefix(ProxiedPlayer p) {
		String prefix = "";
		try {
			Plugin lp = ProxyServer.getInstance().getPluginManager().getPlugin("LuckPerms");
			if(lp==null) {
				return prefix;
			}
			net.luckperms.api.LuckPerms api = LuckPermsProvider.get();
			User user = api.getUserManager().getUser(p.getName());
			String p2 = user.getCachedData().getMetaData().getPrefix();
			if(p2 == null) {
				return "";
			}
			prefix = p2; 
		} catch (Exception e) {
			if(Config.sharedChatDebug) {
				System.out.println("(MultiLobby) Could not get luckperms prefix!");
			}
		}
		return prefix;
	}
	/**
	 * Follows the same steps as getPrefix but reads the suffix.
	 */
	public static String getSufix(ProxiedPlayer p) {
		String suffix = "";
		try {
			Plugin lp = ProxyServer.getInstance().getPluginManager().getPlugin("LuckPerms");
			if(lp==null) {
				return suffix;
			}
			net.luckperms.api.LuckPerms api = LuckPermsProvider.get();
			User user = api.getUserManager().getUser(p.getName());
			String p2 = user.getCachedData().getMetaData().getSuffix();
			if(p2 == null) {
				return "";
			}
			suffix = p2; 
		} catch (Exception e) {
			if(Config.sharedChatDebug) {
				System.out.println("(MultiLobby) Could not get luckperms suffix!");
			}
		}
		return suffix;
	}
	
	@EventHandler
	public void onChat(ChatEvent e) {
		try {
		// A sender that is not a ProxiedPlayer throws ClassCastException here; the outer catch
		// swallows it, so that chat passes through unchanged.
		ProxiedPlayer p = (ProxiedPlayer) e.getSender();
		if(e.isCancelled()) {
			if(Config.debug) {
				System.out.println("(MultiLobby) Chat has been canceled");
			}
			return; // Chat has been canceled by other plugin, shared chat should also say nothing
		}
		if(Config.cmdblacklist) {
			if(e.getMessage().startsWith("/")) {
				if(Config.cmdblacklistmap.containsKey(p.getServer().getInfo().getName())) {
					// The key is the first word, lowercased, with its slash kept. For example,
					// "/Spawn now" becomes "/spawn", so blacklist entries only match when written
					// in lowercase with the slash.
					String cmd = e.getMessage().split("\\s+")[0].toLowerCase();
					if(Config.cmdblacklistmap.get(p.getServer().getInfo().getName()).contains(cmd)) {
						// A bypassing player returns here, which also skips the slash-server and
						// shared-chat steps for this message.
						if(p.hasPermission("ml.cmd.bypass")) {
							return;
						}
						// The regex turns "&a" into "§a" for colour codes 0-9 and a-f and for
						// formatting codes k-o and r.
						p.sendMessage(ChatColor.RED + Config.cmdblock.replaceAll("(&([a-fk-or0-9]))", "§$2"));
						e.setCancelled(true);
						return;
					}
				}
			}
		}
		
		if(Config.slashlobby) {
			if(e.getMessage().startsWith("/")) {
				// Every slash in the message is removed. "/lobby2" becomes "lobby2", but "/lobby
				// 2" becomes "lobby 2", which matches no server and falls through.
				String targetname = e.getMessage().replace("/", "");
				ServerInfo targetinfo = plugin.getProxy().getServerInfo(targetname);
				if(targetinfo!=null && targetinfo.canAccess(p)) {
					// Players with ml.admin or ml.bypass are still added to cmdlist but are never
					// blocked.
					if(cmdlist.contains(p.getName()) && !p.hasPermission("ml.admin") && !p.hasPermission("ml.bypass")) {
						TextComponent t = new TextComponent(Config.spamblock);
						t.setColor(ChatColor.RED);
						p.sendMessage(t);
						if(Config.debug) {
			    			System.out.println("(MultiLobby) Slash server command blocked for spam! (" + p.getName() + ")");
			    		}

						e.setCancelled(true);
						return;
					}
					cmdlist.add(p.getName());
					directJoin(p, targetname);
					// Cancelled after the switch so the backend never receives the slash text. The
					// method then leaves at one of the next two returns.
					e.setCancelled(true);
				}
			}
		}
		if(!Config.chat) {
			return;
		}
		if(e.getMessage().startsWith("/")) {
			return;
		}
		// Chat is shared only from a server that belongs to a group with shared chat enabled;
		// other servers keep normal chat.
		BalancingGroup g = GroupManager.getGroupByServer(p.getServer().getInfo().getName());
		if(g == null) {
			return;
		}
		if(!g.isSharedChat()) {
			return;
		}
		if(e.getMessage().startsWith("/")) {
			return;
		}
		////////////////////// GROUP LOGIC BELOW ///////////////////////////////////
		if(isIgnored(e.getMessage())) {
			return;
		}
		if(Config.sharedChatDebug) {
			System.out.println("(MultiLobby) Sharing message: " + e.getMessage());
		}
		// With the forced format, the original message is cancelled and a formatted copy goes to
		// every server of the group, the sender's included. Without it, the original reaches the
		// sender's server as usual and copies go only to the other servers.
		if(Config.sharedchatforceformat) {
			e.setCancelled(true); // Send it manualy anyway so cancel vanilla message
		}
		for(String servername : GroupManager.getGroupByServer(p.getServer().getInfo().getName()).getServers()) {
			String currentserver = p.getServer().getInfo().getName();
			if(plugin.getProxy().getServerInfo(servername) == null) { continue; } // A server the proxy does not know has no players to reach
			if(!Config.sharedchatforceformat && currentserver.equals(servername)) { continue; } // If Sharedchatforceformat is false, message has been already sent to all players on this server
			if(Config.sharedChatDebug) {
				System.out.println("(MultiLobby) Sending message '" + e.getMessage() + "' to " + plugin.getProxy().getServerInfo(servername).getPlayers().size() + " players on server: " + servername);
				System.out.println(("Final message: " + Config.chatformat.replace("%server%", currentserver).replace("%playername%", p.getName()).replace("%prefix%", getPrefix(p)).replace("%suffix%", getSufix(p)).replace("%msg%", e.getMessage())).replaceAll("(&([a-fk-or0-9]))", "§$2"));
			}
			for(ProxiedPlayer u : plugin.getProxy().getServerInfo(servername).getPlayers()) {
				// The message is inserted before the & conversion, so & codes typed by the player
				// are turned into colours as well.
				u.sendMessage((Config.chatformat.replace("%server%", currentserver).replace("%playername%", p.getName()).replace("%prefix%", getPrefix(p)).replace("%suffix%", getSufix(p)).replace("%msg%", e.getMessage())).replaceAll("(&([a-fk-or0-9]))", "§$2"));
			}
		}
		} catch (Exception ex) {
			// Any failure in the handler is swallowed and the event keeps whatever cancel state it
			// had reached. The stack trace is printed only when sharedChatDebug is on.
			if(Config.sharedChatDebug) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * True when the message starts with any entry of Config.sharedChatIgnoreList. For example, an
	 * entry "!" keeps "!hi" out of shared chat.
	 */
	private boolean isIgnored(String message) {
		for(String k : Config.sharedChatIgnoreList) {
			if(message.startsWith(k)) {
				return true;
			}
		}
		return false;
	}
}
