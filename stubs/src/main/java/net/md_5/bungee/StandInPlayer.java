/*
 * Stand-in for a player's client connected to the BungeeCord proxy: a name, the permissions given
 * at join and the backend server it is on. Messages sent to it are printed as [name] text.
 */
package net.md_5.bungee;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.ServerLink;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

public class StandInPlayer implements ProxiedPlayer
{
    private final String name;
    private final Collection<String> permissions;
    private volatile StandInServer server;
    private volatile boolean connected = true;

    public StandInPlayer(String name, Collection<String> permissions)
    {
        this.name = name;
        this.permissions = new HashSet<>( permissions );
    }

    /**
     * Fires ServerConnectEvent, then moves to the event's target unless the event was cancelled,
     * the player was disconnected during it, or the target is down.
     */
    @Override
    public void connect(ServerInfo target)
    {
        // The reason is JOIN_PROXY before the first server and PLUGIN after it, whereas
        // BungeeCord's connect(ServerInfo) always passes PLUGIN.
        ServerConnectEvent event = BungeeCord.getInstance().getPluginManager().callEvent( new ServerConnectEvent( this, target, server == null ? ServerConnectEvent.Reason.JOIN_PROXY : ServerConnectEvent.Reason.PLUGIN ) );
        if ( event.isCancelled() || !connected ) return;
        StandInServer to = (StandInServer) event.getTarget();
        if ( to == server ) sendMessage( "You are already connected to " + to.getName() );
        else if ( !to.online ) sendMessage( "Could not connect to " + to.getName() + ": server is down" );
        else
        {
            // The switch happens at once and fires no ServerConnectedEvent or ServerSwitchEvent,
            // whereas BungeeCord connects asynchronously and fires those once the switch
            // completes.
            server = to;
            System.out.println( name + " connected to " + to.getName() );
        }
    }

    @Override
    public void disconnect(String reason)
    {
        // The player leaves the proxy's map at once and no PlayerDisconnectEvent fires, whereas
        // BungeeCord fires that event after the connection closes.
        connected = false;
        BungeeCord.getInstance().players.remove( name );
        System.out.println( "[" + name + "] disconnected: " + reason );
    }

    @Override public void disconnect(BaseComponent reason) { disconnect( reason.toLegacyText() ); }
    @Override public void sendMessage(String message) { System.out.println( "[" + name + "] " + message ); }
    @Override public void sendMessage(BaseComponent message) { sendMessage( message.toLegacyText() ); }
    @Override public String getName() { return name; }
    @Override public String getDisplayName() { return name; }
    /**
     * No PermissionCheckEvent fires here, unlike BungeeCord, where plugins can change the answer
     * through that event.
     */
    @Override public boolean hasPermission(String permission) { return permissions.contains( permission ); }
    @Override public Server getServer() { return server; }
    @Override public boolean isConnected() { return connected; }
    @Override public String toString() { return name; }

    /**
     * Each method from here on throws UnsupportedOperationException, where BungeeCord's player
     * implements it.
     */
    @Override public void setDisplayName(String name) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(ChatMessageType position, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(UUID sender, BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public void sendMessages(String... messages) { throw new UnsupportedOperationException(); }
    @Override public void sendMessage(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) { throw new UnsupportedOperationException(); }
    @Override public void connect(ServerConnectRequest request) { throw new UnsupportedOperationException(); }
    @Override public int getPing() { throw new UnsupportedOperationException(); }
    @Override public void sendData(String channel, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public PendingConnection getPendingConnection() { throw new UnsupportedOperationException(); }
    @Override public void chat(String message) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo getReconnectServer() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectServer(ServerInfo server) { throw new UnsupportedOperationException(); }
    @Override public String getUUID() { throw new UnsupportedOperationException(); }
    @Override public UUID getUniqueId() { throw new UnsupportedOperationException(); }
    @Override public Locale getLocale() { throw new UnsupportedOperationException(); }
    @Override public byte getViewDistance() { throw new UnsupportedOperationException(); }
    @Override public ChatMode getChatMode() { throw new UnsupportedOperationException(); }
    @Override public boolean hasChatColors() { throw new UnsupportedOperationException(); }
    @Override public SkinConfiguration getSkinParts() { throw new UnsupportedOperationException(); }
    @Override public MainHand getMainHand() { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent header, BaseComponent footer) { throw new UnsupportedOperationException(); }
    @Override public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) { throw new UnsupportedOperationException(); }
    @Override public void resetTabHeader() { throw new UnsupportedOperationException(); }
    @Override public void sendTitle(Title title) { throw new UnsupportedOperationException(); }
    @Override public boolean isForgeUser() { throw new UnsupportedOperationException(); }
    @Override public Map<String, String> getModList() { throw new UnsupportedOperationException(); }
    @Override public Scoreboard getScoreboard() { throw new UnsupportedOperationException(); }
    @Override public CompletableFuture<byte[]> retrieveCookie(String cookie) { throw new UnsupportedOperationException(); }
    @Override public void storeCookie(String cookie, byte[] data) { throw new UnsupportedOperationException(); }
    @Override public void transfer(String host, int port) { throw new UnsupportedOperationException(); }
    @Override public String getClientBrand() { throw new UnsupportedOperationException(); }
    @Override public void clearDialog() { throw new UnsupportedOperationException(); }
    @Override public void showDialog(Dialog dialog) { throw new UnsupportedOperationException(); }
    @Override public void sendServerLinks(List<ServerLink> links) { throw new UnsupportedOperationException(); }
    @Override public InetSocketAddress getAddress() { throw new UnsupportedOperationException(); }
    @Override public SocketAddress getSocketAddress() { throw new UnsupportedOperationException(); }
    @Override public void disconnect(BaseComponent... reason) { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getGroups() { throw new UnsupportedOperationException(); }
    @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
    @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException(); }
}
