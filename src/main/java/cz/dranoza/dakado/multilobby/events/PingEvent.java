/*
 * When the MOTD option is on, replaces the server-list description in every proxy ping response
 * with the configured text, with & colour codes turned into formatting.
 */
package cz.dranoza.dakado.multilobby.events;

import cz.dranoza.dakado.multilobby.Config;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class PingEvent implements Listener {
   /**
    * At LOW priority, listeners at higher priorities run later and can still change the
    * description.
    */
   @EventHandler(priority = EventPriority.LOW)
   public void onPing(ProxyPingEvent event) {
      if (Config.motdenabled) {
         TextComponent text = new TextComponent(ChatColor.translateAlternateColorCodes('&', Config.motd));
         event.getResponse().setDescriptionComponent(text);
      }

   }
}
