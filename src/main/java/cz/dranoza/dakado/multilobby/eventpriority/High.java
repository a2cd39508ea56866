/*
 * Passes every proxy server-connect event, received at HIGH listener priority, to
 * MainBalancer.onConnect; its four sibling listeners differ only in the priority they use.
 */
package cz.dranoza.dakado.multilobby.eventpriority;

import cz.dranoza.dakado.multilobby.MainBalancer;

import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class High implements Listener {
   @EventHandler(priority = EventPriority.HIGH)
   public void onConnect(ServerConnectEvent event) {
      MainBalancer.onConnect(event);
   }
}
