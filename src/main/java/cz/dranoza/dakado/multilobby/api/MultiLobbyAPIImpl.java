/*
 * Implements the group API directly over the shared Config.groups map, keyed by group name, and
 * connects players through the plugin's proxy.
 */
package cz.dranoza.dakado.multilobby.api;

import cz.dranoza.dakado.multilobby.BalancingGroup;
import cz.dranoza.dakado.multilobby.Config;
import cz.dranoza.dakado.multilobby.MultiLobby;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class MultiLobbyAPIImpl implements MultiLobbyAPI {

    @Override
    public void addGroup(BalancingGroup g) {
        // A duplicate name is rejected with an IllegalStateException instead of replacing the
        // stored group.
        if(Config.groups.containsKey(g.getName())) throw new IllegalStateException("Group " + g.getName() + " already exists!");
        Config.groups.put(g.getName(), g);
    }

    @Override
    public BalancingGroup getGroup(String s) {
        // A missing name raises a NullPointerException with a message rather than returning null.
        if(!Config.groups.containsKey(s)) throw new NullPointerException("Group " + s + " does not exist!");
        return Config.groups.get(s);
    }

    @Override
    public void removeGroup(String s) {
        if(Config.groups.containsKey(s))
            Config.groups.remove(s);
    }

    @Override
    public void sendPlayerToGroup(ProxiedPlayer p, String s) {
        // Connects the player to the first server listed in the group.
        p.connect(MultiLobby.plugin.getProxy().getServerInfo(Config.groups.get(s).getServers().get(0)));
    }

    @Override
    public void directJoin(ProxiedPlayer p, String s) {
        // The player's name is in Config.ignored only while connect runs and is removed as soon as
        // it returns.
        Config.ignored.add(p.getName());
        p.connect(MultiLobby.plugin.getProxy().getServerInfo(s));
        Config.ignored.remove(p.getName());
    }
}
