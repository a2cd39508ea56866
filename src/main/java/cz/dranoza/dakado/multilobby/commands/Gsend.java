/*
 * Handles /gsend <player> <server> for holders of ml.admin or ml.gsend. It moves an online player
 * to a named proxy server once the server is known and is not the one the player is already on.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Gsend extends Command {
    public Gsend() {
        super("gsend");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ml.admin") && !(sender.hasPermission("ml.gsend") )) {sender.sendMessage(ChatColor.RED + Config.noperm); return;}

        // Any argument count other than two only prints the usage line.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + Config.badargs + " /gsend <player> <server>");
        } else {
            ProxiedPlayer player = MultiLobby.plugin.getProxy().getPlayer(args[0]);
            if (player != null) {
                // Compared with args[1] using case-sensitive equals to refuse a move to the
                // current server.
                String current = player.getServer().getInfo().getName();

                ServerInfo server = ProxyServer.getInstance().getServerInfo(args[1]);
                if(server == null) sender.sendMessage(ChatColor.RED + "The target server does not exists!");
                else {
                    if (!current.equals(args[1])) {
                        // The name stays in Config.ignored only while connect runs and is removed
                        // as soon as it returns.
                        Config.ignored.add(player.getName());
                        player.connect(server);
                        Config.ignored.remove(player.getName());
                    } else {
                        sender.sendMessage(ChatColor.RED + "Player is already on that server!");
                    }
                }
            } else {
                sender.sendMessage(ChatColor.RED + "This player is not online");
            }
        }
    }
}
