/*
 * Lists every configured balancing group for senders holding ml.admin or ml.glag. Each group shows
 * the server MainBalancer would pick next, followed by its server names.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.BalancingGroup;
import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MainBalancer;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class MlInfo extends Command
{
	public MlInfo()
	{ super("mlinfo"); }
	
	public void execute(CommandSender sender, String[] args)
	{
		// Senders without either permission get no reply.
		if (!sender.hasPermission("ml.admin") && !sender.hasPermission("ml.glag")) return;
		for(BalancingGroup group : Config.groups.values())
		{

			sender.sendMessage("Group " + group.getName() + ": (Next server: " + MainBalancer.getNextServer(group.getName()) + ")");
			for(String server : group.getServers())
			{
				// A name the proxy has no ServerInfo for is flagged in red, for example a typo in
				// the config.
				if (MultiLobby.plugin.getProxy().getServerInfo(server) == null)
				{ sender.sendMessage("  - '" + server + "'" + ChatColor.RED + " Invalid server!"); }
				else sender.sendMessage("  - '" + server + "'");
			}
		}
	}
}
