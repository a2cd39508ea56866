/*
 * Pushes earlier chat out of a proxied player's view by sending fifty empty messages.
 */
package cz.dranoza.dakado.multilobby.util;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class ClearChat {

    public static void clearChat(ProxiedPlayer player) {
        for (int i = 0; i < 50; i++) {
            player.sendMessage("");
        }
    }

}
