/*
 * Reloads the plugin configuration through Config.loadConfig for senders with ml.admin or
 * ml.reload.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class Mlreload extends Command
{
	public Mlreload()
	{ super("mlreload"); }
	
	public void execute(CommandSender sender, String[] args)
	{
		if (Config.cmdcooldown)
		{
			// A blocked sender gets no message, and only the console logs the refusal.
			if (MultiLobby.cmdlist.contains(sender.getName()) && 
				(!sender.hasPermission("ml.admin") && !sender.hasPermission("ml.bypass")))
			{
				System.out.println("(MultiLobby) Command /mlreload blocked for spam! (" + sender.getName() + ")");
				return;
			}
		}
		// The name joins the cooldown set before the permission check, so a denied attempt also
		// starts the cooldown.
		MultiLobby.cmdlist.add(sender.getName());
		if (!sender.hasPermission("ml.admin") && !sender.hasPermission("ml.reload"))
		{ sender.sendMessage(ChatColor.RED + Config.noperm); }
		else
		{
			Config.loadConfig();
			sender.sendMessage(ChatColor.GREEN + "(MultiLobby) Config and variables have been reloaded.");
		}
	}
}
