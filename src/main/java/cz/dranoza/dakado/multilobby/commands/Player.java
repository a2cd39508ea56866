/*
 * Tells a permitted sender which server a named player is on. If there is no exact match, it lists
 * online players whose names contain the search text. Message texts come from MultiLobby.cfg keys
 * and Config fields.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Player extends Command
{
	public Player()
	{ super("player"); }
	
	public void execute(CommandSender sender, String[] args)
	{
		// Permission is checked before the cooldown, so senders without it are never added to
		// cmdlist.
		if (!sender.hasPermission("ml.player") && !sender.hasPermission("ml.admin"))
		{ sender.sendMessage(ChatColor.RED + "No permission!"); }
		else
		{
			if (Config.cmdcooldown)
			{
				if (MultiLobby.cmdlist.contains(sender.getName()) &&
						(!sender.hasPermission("ml.admin") && !sender.hasPermission("ml.bypass")))
				{
					sender.sendMessage(new TextComponent(Config.spamblock));
					System.out.println("(MultiLobby) Command /player blocked for spam! (" + sender.getName() + ")");
					return;
				}
			}
			// Marks the sender for the cooldown before the arguments are validated.
			MultiLobby.cmdlist.add(sender.getName());
			// Exactly one argument is required, and any other count prints the usage line.
			if (args.length == 1)
			{
				// The search is case-insensitive, so "ste" lists both "Steve" and "Bestest", each
				// with its current server name.
				if (MultiLobby.plugin.getProxy().getPlayer(args[0]) == null)
				{
					sender.sendMessage(ChatColor.YELLOW + MultiLobby.cfg.getString("playernotfound"));
					sender.sendMessage(ChatColor.RED + "======= "+MultiLobby.cfg.getString("alternatives")+": ======");
					for(ProxiedPlayer player : MultiLobby.plugin.getProxy().getPlayers())
					{
						if (player.getName().toLowerCase().contains(args[0].toLowerCase()))
						{ sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.RED + player.getName() + ChatColor.BOLD + ChatColor.YELLOW + " ||   " + ChatColor.AQUA + player.getServer().getInfo().getName()); }
					}
				}
				else sender.sendMessage(ChatColor.AQUA + args[0] + ChatColor.YELLOW + MultiLobby.cfg.getString("ison") + MultiLobby.plugin.getProxy().getPlayer(args[0]).getServer().getInfo().getName());
			}
			else sender.sendMessage(new TextComponent(ChatColor.RED + Config.badargs + ": /player <"+Config.name+">!"));
		}
	}
}
