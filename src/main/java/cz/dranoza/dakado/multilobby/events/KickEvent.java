/*
 * Catches a player's kick from a backend server and, when kick-move is enabled, cancels the kick
 * and sends the player to a server from a fallback balancing group instead. The group comes from
 * the server the player is on: its configured fallback group, or the main group if that server is
 * in no group or the fallback name is unknown. A reason that matches the whitelist or the
 * blacklist leaves the kick in place, and so does a kick from a login group unless config allows
 * it. Permission redirects on the fallback group can then swap the target group before
 * MainBalancer picks the server.
 */
package cz.dranoza.dakado.multilobby.events;

import cz.dranoza.dakado.multilobby.BalancingGroup;
import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.GroupManager;
import cz.dranoza.dakado.multilobby.MainBalancer;
import cz.dranoza.dakado.multilobby.MultiLobby;
import cz.dranoza.dakado.multilobby.PermissionRedirect;

import java.util.Iterator;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class KickEvent implements Listener {
   @EventHandler(priority = EventPriority.HIGH)
   public void onKick(ServerKickEvent event) {
      if (!Config.kickmove) {
         if (Config.debug) {
            System.out.println("(MultiLobby) Kick-move is disabled, aborting player kick-move");
         }

      } else {
         // The whitelist is checked before the player and server checks, and any kick whose
         // plain-text reason contains an entry is left untouched; a null reason never matches.
         for(String whitelistItem : Config.kickWhitelist) {
            if (event.getReason() != null && BaseComponent.toPlainText(event.getReason()).contains(whitelistItem)) {
               return;
            }
         }

         if (event.getPlayer() == null) {
            if (Config.debug) {
               System.out.println("(MultiLobby) Bungeecord error detected: player disconnected before kick event");
            }

         } else if (event.getPlayer().getServer() == null) {
            if (Config.debug) {
               System.out.println("(MultiLobby) Cannot kick-move player: " + event.getPlayer() + " because his server is null!");
            }

         } else {
            // The lookup uses the server the player is connected to now; a server in no group goes
            // straight to the main group, so it skips the login check and the fallback name.
            BalancingGroup group = GroupManager.getGroupByServer(event.getPlayer().getServer().getInfo().getName());
            BalancingGroup fallback = null;
            if (group == null) {
               fallback = GroupManager.getMainGroup();
            } else {
               // Login groups keep the kick unless kickMoveOnLogin is set, so a player dropped
               // during login is not moved.
               if (group.isLogin() && !Config.kickMoveOnLogin) {
                  if (Config.debug) {
                     System.out.println("(MultiLobby) Player " + event.getPlayer() + " kicked out of login group.");
                  }

                  return;
               }

               fallback = GroupManager.getGroupByName(group.getFallbackGroup());
               if (fallback == null) {
                  if (Config.debug) {
                     System.out.println("Fallback not defined for " + group.getName() + " redirecting " + event.getPlayer().getName() + " to main group");
                  }

                  fallback = GroupManager.getMainGroup();
               }
            }

            // Blacklist entries match the plain-text reason by substring, like the whitelist, but
            // only after the fallback group has been resolved.
            for(String blacklistItem : Config.kickmoveblacklist) {
               if (event.getReason() != null && BaseComponent.toPlainText(event.getReason()).contains(blacklistItem)) {
                  if (Config.debug) {
                     System.out.println("(MultiLobby) Player kicked out: " + event.getPlayer() + " kick reason contains '" + blacklistItem + "'");
                  }

                  return;
               }
            }

            if (Config.debug && event.getReason() != null) {
               System.out.println("(MultiLobby) Player: " + event.getPlayer() + " passed reason blacklist: '" + BaseComponent.toPlainText(event.getReason()) + "'");
            }

            // The iterator comes from the first fallback group, so reassigning fallback inside the
            // loop does not switch to the new group's redirects. The last redirect whose
            // permission the player holds and whose target group exists wins: a player holding
            // both of two such redirects ends in the second one's group.
            Iterator<PermissionRedirect> redirectIterator = fallback.getRedirects().iterator();

            // Every matching permission redirect replaces the target group; once all are checked, the player is moved
            while(true) {
               PermissionRedirect redirect;
               // The inner loop skips redirects whose permission the player lacks, and the outer
               // one skips redirects naming an unknown group; the move branch inside is the loop's
               // only exit.
               do {
                  do {
                     if (!redirectIterator.hasNext()) {
                        ServerInfo kickedFrom = event.getKickedFrom();
                        // The server is chosen by MainBalancer.getNextServer from the final
                        // group's name; a null result here means that name did not resolve to a
                        // server.
                        ServerInfo target = MultiLobby.plugin.getProxy().getServerInfo(MainBalancer.getNextServer(fallback.getName()));
                        if (kickedFrom == null) {
                           System.out.println("(MultiLobby) BUNGEECORD ERROR: ServerKickEvent getKickedFrom() is null, this should never happen, please report this to your Bungee supplier");
                           return;
                        }

                        if (target == null) {
                           System.out.println("(MultiLobby) Could not get next server for the group " + fallback.getName() + " (make sure you have at least 2 servers configured for this group)");
                           return;
                        }

                        // If the chosen server is the one the player was kicked from, the balancer
                        // is asked once more; a second match gives up and leaves the kick in
                        // place.
                        if (target.getName().equals(kickedFrom.getName())) {
                           target = MultiLobby.plugin.getProxy().getServerInfo(MainBalancer.getNextServer(fallback.getName()));
                        }

                        if (target.getName().equals(kickedFrom.getName())) {
                           System.out.println("(MultiLobby) Could not find suitable fallback for the server: " + kickedFrom.getName());
                           return;
                        }

                        if (Config.debug) {
                           System.out.println("(MultiLobby) Redirecting kicked player " + event.getPlayer().getName() + " to " + target.getName());
                        }

                        // Cancelling the kick and setting the cancel server keeps the player on
                        // the proxy and sends them to target. If the first sendMessage throws,
                        // setCancelled is never reached, so the kick goes through.
                        try {
                           event.getPlayer().sendMessage("");
                           event.setCancelled(true);
                           event.setCancelServer(target);
                           if (Config.enablekickmsg && event.getReason() != null) {
                              // The colour pass turns &0-9, &a-f and &k-o into section-sign codes;
                              // &reason survives it because r is outside that range, and is then
                              // replaced by the plain-text reason.
                              event.getPlayer().sendMessage(Config.kickmsg.replaceAll("(&([a-fk-o0-9]))", "§$2").replace("&reason", BaseComponent.toPlainText(event.getReason())));
                           }
                        } catch (Exception e) {
                           if (Config.debug) {
                              System.out.println("(MultiLobby) Player " + event.getPlayer().getName() + " kicked out, because connection is no longer active!");
                           }
                        }

                        return;
                     }

                     redirect = redirectIterator.next();
                  } while(!event.getPlayer().hasPermission(redirect.getPermission()));
               } while(GroupManager.getGroupByName(redirect.getTargetGroup()) == null);

               // The group is looked up again by name; the outer loop condition has already
               // confirmed that it exists.
               fallback = GroupManager.getGroupByName(redirect.getTargetGroup());
               if (Config.debug) {
                  System.out.println("(MultiLobby) Redirecting player based on " + redirect.getPermission() + " to " + fallback.getName());
               }
            }
         }
      }
   }
}
