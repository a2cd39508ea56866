/*
 * Handles /glist: after the shared spam check, it prints one line per proxy server the sender can
 * access and that is not in Config.glist_excluded, using the glist-format template. It then prints
 * a total line from glist-total.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.md_5.bungee.Util;
import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Glist extends Command {
    public Glist() {
        super("glist");
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        if (Config.cmdcooldown && MultiLobby.cmdlist.contains(sender.getName()) && !sender.hasPermission("ml.admin") && !sender.hasPermission("ml.bypass")) {
            sender.sendMessage(Config.spamblock);
            System.out.println("(MultiLobby) Command /glist blocked for spam! (" + sender.getName() + ")");
            return;
        }
        MultiLobby.cmdlist.add(sender.getName());

        for (ServerInfo server : ProxyServer.getInstance().getServers().values()) {
            // A skipped server prints no line at all.
            if (Config.glist_excluded.contains(server.getName()) || !server.canAccess(sender)) {
                continue;
            }
            List<String> onlineList = new ArrayList<>();

            for (ProxiedPlayer player : server.getPlayers()) {
                onlineList.add(player.getDisplayName());
            }

            // Display names are sorted ignoring case, for example "alex", "Bob", "carl".
            Collections.sort(onlineList, String.CASE_INSENSITIVE_ORDER);
            // Placeholders are filled before colour codes are translated, so "&" codes inside
            // player display names are translated too.
            sender.sendMessage(MultiLobby.cfg.getString("glist-format").replace("%server%", server.getName()).replace("%numplayers%", server.getPlayers().size() + "").replace("%playerlist%", Util.format(onlineList, ChatColor.RESET + ", ")).replaceAll("(&([a-fk-or0-9]))", "§$2"));
        }

        // The total is the proxy's whole online count, so it includes players on excluded or
        // inaccessible servers.
        sender.sendMessage(MultiLobby.cfg.getString("glist-total").replace("%totalnum%", MultiLobby.plugin.getProxy().getOnlineCount() + "").replaceAll("(&([a-fk-or0-9]))", "§$2"));
    }
}
