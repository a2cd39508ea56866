/*
 * An empty BungeeCord Listener that declares no event handlers.
 */
package cz.dranoza.dakado.multilobby.country;

import net.md_5.bungee.api.plugin.Listener;

public class DisconnectEvent implements Listener
{
}
