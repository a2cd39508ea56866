/*
 * Stand-in for a backend game server behind the BungeeCord proxy. It answers pings with its
 * player counts while it is up and with an error while it is down; it is also the connection a
 * player holds to it (Server), whose getInfo() is the server itself.
 */
package net.md_5.bungee;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class StandInServer implements ServerInfo, Server
{
    private final String name;
    private final int maxPlayers;
    volatile boolean online = true;

    public StandInServer(String name, int maxPlayers)
    {
        this.name = name;
        this.maxPlayers = maxPlayers;
    }

    @Override public String getName() { return name; }
    @Override public ServerInfo getInfo() { return this; }
    /**
     * Every sender may access the server here, whereas BungeeCord denies a restricted server to
     * senders lacking its permission.
     */
    @Override public boolean canAccess(CommandSender sender) { return true; }

    @Override
    public Collection<ProxiedPlayer> getPlayers()
    {
        List<ProxiedPlayer> on = new ArrayList<>();
        for ( ProxiedPlayer player : BungeeCord.getInstance().players.values() )
        {
            if ( player.getServer() == this ) on.add( player );
        }
        return on;
    }

    @Override
    public void ping(Callback<ServerPing> callback)
    {
        // The callback runs at once on the calling thread, whereas BungeeCord pings the server
        // over the network and calls back later.
        if ( online ) callback.done( new ServerPing( new ServerPing.Protocol( name, 767 ), new ServerPing.Players( maxPlayers, getPlayers().size(), null ), new TextComponent( name ), null ), null );
        else callback.done( null, new ConnectException( "Connection refused: " + name ) );
    }

    @Override public String toString() { return name; }

    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException(); }
    @Override public String getMotd() { throw new UnsupportedOperationException(); }
    @Override public boolean isRestricted() { throw new UnsupportedOperationException(); }
    @Override public String getPermission() { throw new UnsupportedOperationException(); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public boolean sendData(String channel, byte[] data, boolean queue) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(String reason) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent reason) { throw new UnsupportedOperationException(); }
    @Override public boolean isConnected() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
