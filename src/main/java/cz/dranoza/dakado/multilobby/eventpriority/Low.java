/*
 * Passes every proxy server-connect event to MainBalancer.onConnect at LOW priority, so it runs
 * after LOWEST listeners and before NORMAL ones.
 */
package cz.dranoza.dakado.multilobby.eventpriority;

import cz.dranoza.dakado.multilobby.MainBalancer;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class Low implements Listener {
   @EventHandler(priority = EventPriority.LOW)
   public void onConnect(ServerConnectEvent event) {
      MainBalancer.onConnect(event);
   }
}
