/*
 * Handles /gsay for holders of ml.admin or ml.gsay by broadcasting the joined arguments, after
 * Config.gsay_prefix, to every online player.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Gsay extends Command {

    public Gsay() {
        super("gsay");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (!sender.hasPermission("ml.admin") && !(sender.hasPermission("ml.gsay") )) {sender.sendMessage(ChatColor.RED + Config.noperm); return;}

        String message = "";

        for(int i = 0; i < args.length; i++) {
            // Each word gets a trailing space, so "hi" and "all" give "hi all ".
            message += args[i] + " ";
        }

        // Colour codes in both the prefix and the typed message are translated.
        String send = Config.gsay_prefix.replaceAll("(&([a-fk-or0-9]))","§$2") + message.replaceAll("(&([a-fk-or0-9]))","§$2");

        for (ProxiedPlayer b : MultiLobby.plugin.getProxy().getPlayers()) {
            b.sendMessage(send);
        }
    }

}
