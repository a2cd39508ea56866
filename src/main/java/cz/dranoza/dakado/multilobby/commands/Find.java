/*
 * Handles /find: after a shared spam check, it looks up an online player by exact name and reports
 * their server. When there is no exact match, it lists the online players whose names contain the
 * query.
 */
package cz.dranoza.dakado.multilobby.commands;

import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class Find extends Command
{
    public Find()
    {
        super("find");
    }

    @Override
    @SuppressWarnings("deprecation")
    public void execute(CommandSender sender, String[] args)
    {
        // Blocked only when the cooldown is on, the sender's name is already in
        // MultiLobby.cmdlist, and the sender holds neither ml.admin nor ml.bypass.
        if (Config.cmdcooldown && MultiLobby.cmdlist.contains(sender.getName()) && !sender.hasPermission("ml.admin") && !sender.hasPermission("ml.bypass"))
        {
            sender.sendMessage(Config.spamblock);
            System.out.println("(MultiLobby) Command /find blocked for spam! (" + sender.getName() + ")");
        }
        else
        {
            // The name is recorded before the arguments are checked, so a call with wrong
            // arguments also counts toward the cooldown.
            MultiLobby.cmdlist.add(sender.getName());
            if (args.length == 1)
            {
                ProxiedPlayer player = MultiLobby.plugin.getProxy().getPlayer(args[0]);
                if (player == null)
                {
                    sender.sendMessage(ChatColor.YELLOW + MultiLobby.cfg.getString("playernotfound"));
                    sender.sendMessage(ChatColor.RED + "======= " + MultiLobby.cfg.getString("alternatives") + ": ======");
                    for (ProxiedPlayer all : MultiLobby.plugin.getProxy().getPlayers())
                    {
                        // Case-insensitive substring match, so the query "ste" matches "Steve".
                        if (all.getName().toLowerCase().contains(args[0].toLowerCase())) {
                            sender.sendMessage(ChatColor.YELLOW + "- " + ChatColor.RED + all.getName() + ChatColor.BOLD + ChatColor.YELLOW + " ||   " + ChatColor.AQUA + all.getServer().getInfo().getName());
                        }
                    }
                } else {
                    // Echoes args[0] as typed, followed by the player's current server name.
                    sender.sendMessage(ChatColor.AQUA + args[0] + ChatColor.YELLOW + MultiLobby.cfg.getString("ison") + MultiLobby.plugin.getProxy().getPlayer(args[0]).getServer().getInfo().getName());
                }
            } else {
                sender.sendMessage(ChatColor.RED + Config.badargs + ": " + "/find " + "<" + Config.name + ">!");
            }
        }
    }
}
