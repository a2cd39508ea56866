/*
 * Handles /forcesend <player> <server> for holders of ml.admin or ml.forcesend. It moves an online
 * player to a named server after checking that the server exists and differs from the player's
 * current one.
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

public class ForceSend extends Command {
    public ForceSend() {
        super("forcesend");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ml.admin") && !(sender.hasPermission("ml.forcesend") )) {sender.sendMessage(ChatColor.RED + Config.noperm); return;}

        // Exactly two arguments are required; any other count only prints usage.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + Config.badargs + " /forcesend <player> <server>");
        } else {
            ProxiedPlayer player = MultiLobby.plugin.getProxy().getPlayer(args[0]);
            if (player != null) {
                // Used to refuse a move to the server the player already occupies; the comparison
                // with args[1] is case-sensitive.
                String current = player.getServer().getInfo().getName();

                ServerInfo server = ProxyServer.getInstance().getServerInfo(args[1]);
                if(server == null) sender.sendMessage(ChatColor.RED + "The target server does not exists!");
                else {
                    if (!current.equals(args[1])) {
                        // The player's name is in Config.ignored only for the duration of the
                        // connect call and is removed right after it returns.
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
