package cz.dranoza.dakado.multilobby.api;

import cz.dranoza.dakado.multilobby.BalancingGroup;

import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Groups are looked up, replaced and removed by name, so a group's name must not change while it
 * is registered.
 */
public interface MultiLobbyAPI {

    /**
     * Add new group
     * @param group
     */
    void addGroup(BalancingGroup group);

    /**
     * Get the group with specified name.
     * @param name
     */
    BalancingGroup getGroup(String name);

    /**
     * Remove the group with specifed name.
     * @param name
     */
    void removeGroup(String name);

    /**
     * Send a player to the group, using load balancing.
     * @param player
     * @param group
     */
    void sendPlayerToGroup(ProxiedPlayer player, String group);

    /**
     * Send a player to a specifed server.
     * @param player
     * @param server
     */
    void directJoin(ProxiedPlayer player, String server);

}
