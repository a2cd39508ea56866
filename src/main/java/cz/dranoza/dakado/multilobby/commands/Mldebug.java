/*
 * Toggles the shared Config.debug flag for senders with ml.admin or ml.debug.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class Mldebug extends Command
{
	public Mldebug()
	{ super("mldebug"); }
	
	public void execute(CommandSender sender, String[] args)
	{
		// The reply names the new state before the flag is flipped.
		if (sender.hasPermission("ml.admin") || sender.hasPermission("ml.debug"))
		{
			if (Config.debug)
			{
				sender.sendMessage(ChatColor.GREEN + "Debug has been disabled");
				Config.debug = false;
			}
			else
			{
				sender.sendMessage(ChatColor.GREEN + "Debug has been enabled");
				Config.debug = true;
			}
		}
	}
}
