/*
 * Passes every proxy server-connect event to MainBalancer.onConnect at HIGHEST priority, so
 * BungeeCord runs it after the listeners of all lower priorities.
 */
package cz.dranoza.dakado.multilobby.eventpriority;

import cz.dranoza.dakado.multilobby.MainBalancer;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Highest implements Listener {
   @EventHandler(priority = EventPriority.HIGHEST)
   public void onConnect(ServerConnectEvent event) {
      MainBalancer.onConnect(event);
   }
}
