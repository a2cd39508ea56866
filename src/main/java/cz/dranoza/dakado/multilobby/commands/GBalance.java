/*
 * Handles /gbalance <player> <server> for holders of ml.admin or ml.gsend. The second argument is
 * handed to MainBalancer.getNextServer, and the player is connected to the server name it returns.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MainBalancer;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class GBalance extends Command {
    public GBalance() {
        super("gbalance");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ml.admin") && !(sender.hasPermission("ml.gsend") )) {sender.sendMessage(ChatColor.RED + Config.noperm); return;}

        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + Config.badargs + " /gbalance <player> <server>");
        } else {
            ProxiedPlayer player = MultiLobby.plugin.getProxy().getPlayer(args[0]);
            if (player != null) {
                String next = MainBalancer.getNextServer(args[1]);
                // A null result from the balancer stops the command with "Server not found!"
                // before any proxy lookup.
                if(next == null) {sender.sendMessage(ChatColor.RED + "Server not found!"); return;}
                ServerInfo server = MultiLobby.plugin.getProxy().getServerInfo(next);
                // The returned name can still be unknown to the proxy, which is reported
                // separately.
                if(server == null) sender.sendMessage(ChatColor.RED + "The target server does not exists!");
                else {
                    // There is no same-server check and no Config.ignored marking here, unlike
                    // gsend.
                    player.connect(server);
                }
            } else {
                sender.sendMessage(ChatColor.RED + "This player is not online");
            }
        }
    }
}
