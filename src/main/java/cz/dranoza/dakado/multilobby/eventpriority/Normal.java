/*
 * Passes every proxy server-connect event to MainBalancer.onConnect at NORMAL priority, between
 * the LOW and HIGH variants; only the annotation differs from its siblings.
 */
package cz.dranoza.dakado.multilobby.eventpriority;

import cz.dranoza.dakado.multilobby.MainBalancer;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Normal implements Listener {
   @EventHandler(priority = EventPriority.NORMAL)
   public void onConnect(ServerConnectEvent event) {
      MainBalancer.onConnect(event);
   }
}
