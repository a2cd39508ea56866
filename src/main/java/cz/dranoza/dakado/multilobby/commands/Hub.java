/*
 * Handles /hub by passing the sender and arguments unchanged to Lobby.processHub.
 */
package cz.dranoza.dakado.multilobby.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

public class Hub extends Command
{
    public Hub()
    {
        super("hub");
    }

    @Override
    public void execute(CommandSender sender, String[] args)
    {
        Lobby.processHub(sender, args);
    }
}
