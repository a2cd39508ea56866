/*
 * Handles /lobby and its /hub alias by moving a player to a lobby server. processHub applies
 * checks in order: the per-server command blacklist, then the cooldown set MultiLobby.cmdlist
 * shared with other commands, and then one of two modes. With alwaysForceFallbacks on, the player
 * goes to the fallback group of the current server's group. Otherwise one numeric argument
 * requests a direct join, and anything else joins a fallback lobby.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.BalancingGroup;
import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.GroupManager;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Lobby extends Command
{
	public Lobby()
	{ super("lobby", null, new String[] { "hub" }); }
	
	public void execute(CommandSender sender, String[] args)
	{ processHub(sender, args); }
	
	public static void processHub(CommandSender sender, String[] args)
	{
		// First check if user is on blacklisted server if /lobby is paired with blacklisted commands
		if (Config.cmdblacklist)
		{
			String from = ((ProxiedPlayer)sender).getServer().getInfo().getName();
			// The blacklist is keyed by the current server's name, and only the entries "/lobby"
			// and "/Lobby" are matched exactly.
			if (Config.cmdblacklistmap.containsKey(from) && 
				(Config.cmdblacklistmap.get(from).contains("/lobby") || 
				 Config.cmdblacklistmap.get(from).contains("/Lobby")))
			{
				// Rewrites colour codes such as "&c" to the section-sign form, keeping only the
				// code character from the second group.
				sender.sendMessage(ChatColor.RED + Config.cmdblock.replaceAll("(&([a-fk-or0-9]))", "\u00a7$2"));
				return;
			}
		}
		if (Config.cmdcooldown)
		{
			// A name already in cmdlist is refused unless the sender holds ml.admin or ml.bypass.
			if (MultiLobby.cmdlist.contains(sender.getName()) && (!sender.hasPermission("ml.admin") && !sender.hasPermission("ml.bypass")))
			{
				sender.sendMessage(Config.spamblock);
				System.out.println("(MultiLobby) Command /lobby blocked for spam! (" + sender.getName() + ")");
				return;
			}
		}
		if (Config.alwaysForceFallbacks)
		{
			BalancingGroup group = GroupManager.getGroupByServer(((ProxiedPlayer)sender).getServer().getInfo().getName());
			if (group != null)
			{
				// Players in a login group are left where they are, and nothing is sent to them.
				if (group.isLogin()) return;
				BalancingGroup fallback = GroupManager.getGroupByName(group.getFallbackGroup());
				// If the named fallback group does not resolve, the command does nothing.
				if (fallback != null) MultiLobby.sendPlayerToGroup((ProxiedPlayer)sender, fallback.getName());
			}
			else MultiLobby.sendPlayerToGroup((ProxiedPlayer)sender, GroupManager.getMainGroup().getName());
		}
		else
		{
			// The name is recorded before the arguments are checked, so a failed attempt still
			// counts toward the cooldown.
			MultiLobby.cmdlist.add(sender.getName());
			if (args.length == 1)
			{
				if (sender.hasPermission("multilobby.directjoin") || sender.hasPermission("ml.admin"))
				{
					// Integer.valueOf rejects text like "abc", and the catch below then reports
					// the wrong-number message.
					try
					{ MultiLobby.directJoin((ProxiedPlayer)sender, Integer.valueOf(args[0])); }
					catch (Exception e)
					{
						if (Config.debug)
						{ System.out.println("(MultiLobby) User " + sender.getName() + " tried to do /lobby " + args[0]); }
						sender.sendMessage("(MultiLobby) " + Config.wrongnumber);
					}
				}
			}
			else
			{
				// Zero arguments, or two or more, fall through to the fallback join.
				MultiLobby.joinFallbackLobby((ProxiedPlayer)sender);
			}
		}
	}
}
