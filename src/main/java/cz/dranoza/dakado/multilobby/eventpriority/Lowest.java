/*
 * Passes every proxy server-connect event to MainBalancer.onConnect at LOWEST priority, which
 * BungeeCord runs first, so later listeners can still change the event.
 */
package cz.dranoza.dakado.multilobby.eventpriority;

import cz.dranoza.dakado.multilobby.MainBalancer;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Lowest implements Listener {
   @EventHandler(priority = EventPriority.LOWEST)
   public void onConnect(ServerConnectEvent event) {
      MainBalancer.onConnect(event);
   }
}
