/*
 * Handles /ggsend <player> <group> for holders of ml.admin or ml.ggsend by passing the chosen
 * online player and the group name to MultiLobby.sendPlayerToGroup.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Ggsend extends Command {
    public Ggsend() {
        super("ggsend");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ml.admin") && !(sender.hasPermission("ml.ggsend") )) {
            sender.sendMessage(ChatColor.RED + Config.noperm); return;
        }

        // Exactly two arguments are needed; otherwise only usage is shown.
        if (args.length != 2) {
            sender.sendMessage(ChatColor.RED + Config.badargs + " /ggsend <player> <group>");
        } else {
            ProxiedPlayer player = MultiLobby.plugin.getProxy().getPlayer(args[0]);
            if (player != null) {
                    // The group name is passed on unchecked, so whether it exists is left to
                    // MultiLobby.sendPlayerToGroup.
                    MultiLobby.sendPlayerToGroup(player, args[1]);
            } else {
                sender.sendMessage(ChatColor.RED + "This player is not online");
            }
        }
    }
}
