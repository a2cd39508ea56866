/*
 * Stand-in for the BungeeCord proxy, which no registry serves. It plays the host's part and no
 * more: it loads the plugins of ./plugins through the API's own PluginManager, holds the stand-in
 * backend servers and players, and reads console lines from standard input. Members that neither
 * the plugin nor the API's PluginManager/Plugin call throw UnsupportedOperationException.
 */
package net.md_5.bungee;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.Favicon;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ListenerInfo;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class BungeeCord extends ProxyServer implements ProxyConfig
{
    private final Logger logger = Logger.getLogger( "BungeeCord" );
    private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
    final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final PluginManager pluginManager;
    private final CommandSender console = new Console();

    /**
     * Each argument names a backend server, as name or name:maxPlayers; the first one is the
     * default server that joining players are sent to.
     */
    public BungeeCord(String... serverArgs)
    {
        logger.setUseParentHandlers( false );
        logger.addHandler( new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                System.out.println( record.getLevel() + ": " + new SimpleFormatter().formatMessage( record ) );
                if ( record.getThrown() != null ) record.getThrown().printStackTrace( System.out );
            }

            @Override public void flush() { }
            @Override public void close() { }
        } );
        for ( String arg : serverArgs )
        {
            String[] parts = arg.split( ":" );
            servers.put( parts[0], new StandInServer( parts[0], parts.length > 1 ? Integer.parseInt( parts[1] ) : 100 ) );
        }
        ProxyServer.setInstance( this );
        pluginManager = new PluginManager( this );
    }

    public static BungeeCord getInstance()
    {
        return (BungeeCord) ProxyServer.getInstance();
    }

    public static void main(String[] args) throws Exception
    {
        BungeeCord proxy = new BungeeCord( args );
        proxy.start();
        BufferedReader in = new BufferedReader( new InputStreamReader( System.in ) );
        String line;
        while ( ( line = in.readLine() ) != null )
        {
            try
            {
                if ( !proxy.handle( line ) ) break;
            } catch ( RuntimeException ex )
            {
                proxy.getLogger().log( Level.WARNING, "Could not run: " + line, ex );
            }
        }
        if ( line == null ) proxy.handle( "end" );
        System.exit( 0 );
    }

    /**
     * Loads and enables every plugin jar in the plugins folder, as the proxy does at start.
     */
    public void start()
    {
        pluginManager.detectPlugins( getPluginsFolder() );
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /**
     * Runs one console line; returns false after "end".
     */
    public boolean handle(String line)
    {
        line = line.trim();
        String[] args = line.split( " " );
        String rest = line.contains( " " ) ? line.substring( line.indexOf( ' ' ) + 1 ) : "";
        ProxiedPlayer player = args.length > 1 ? players.get( args[1] ) : null;
        String text = rest.contains( " " ) ? rest.substring( rest.indexOf( ' ' ) + 1 ) : "";
        switch ( args[0] )
        {
            case "":
                return true;
            case "join":
                // New players connect to the first server given to the constructor; the real proxy
                // chooses through its reconnect handler and the listener's priority servers.
                StandInPlayer joined = new StandInPlayer( args[1], Arrays.asList( args ).subList( 2, args.length ) );
                players.put( joined.getName(), joined );
                joined.connect( servers.values().iterator().next() );
                if ( joined.isConnected() && joined.getServer() == null ) joined.disconnect( "Could not connect to a default server" );
                return true;
            case "chat":
                if ( player == null ) break;
                ChatEvent chat = pluginManager.callEvent( new ChatEvent( player, player.getServer(), text ) );
                if ( chat.isCancelled() ) return true;
                if ( !text.startsWith( "/" ) )
                {
                    for ( ProxiedPlayer other : player.getServer().getInfo().getPlayers() ) other.sendMessage( "<" + player.getName() + "> " + text );
                } else if ( !pluginManager.dispatchCommand( player, text.substring( 1 ) ) )
                {
                    System.out.println( player.getName() + " issued " + text + " on backend " + player.getServer().getInfo().getName() );
                }
                return true;
            case "kick":
                if ( player == null ) break;
                ServerKickEvent kick = pluginManager.callEvent( new ServerKickEvent( player, player.getServer().getInfo(), new TextComponent( text ), null, ServerKickEvent.State.CONNECTED ) );
                if ( kick.isCancelled() && kick.getCancelServer() != null ) player.connect( kick.getCancelServer() );
                else player.disconnect( kick.getReason() );
                return true;
            case "ping":
                // Max players, description and protocol are fixed values here; the real proxy
                // fills them from the listener config and its running version.
                ServerPing response = new ServerPing( new ServerPing.Protocol( "BungeeCord stand-in", 767 ), new ServerPing.Players( 100, getOnlineCount(), null ), new TextComponent( "Another Bungee server" ), null );
                pluginManager.callEvent( new ProxyPingEvent( null, response, (result, error) -> System.out.println( "Ping: " + BaseComponent.toLegacyText( result.getResponse().getDescriptionComponent() )
                        + " (" + result.getResponse().getPlayers().getOnline() + "/" + result.getResponse().getPlayers().getMax() + " players)" ) ) );
                return true;
            case "down":
            case "up":
                if ( !servers.containsKey( rest ) ) break;
                ( (StandInServer) servers.get( rest ) ).online = args[0].equals( "up" );
                System.out.println( "Server " + rest + " is " + args[0] );
                return true;
            case "end":
                // Only each plugin's onDisable runs; the real shutdown also cancels each plugin's
                // scheduled tasks.
                for ( Plugin plugin : pluginManager.getPlugins() ) plugin.onDisable();
                return false;
            default:
                if ( !pluginManager.dispatchCommand( console, line ) ) System.out.println( "Unknown command: " + line );
                return true;
        }
        System.out.println( "Unknown player or server: " + line );
        return true;
    }

    @Override public Logger getLogger() { return logger; }
    @Override public File getPluginsFolder() { return new File( "plugins" ); }
    /**
     * Always empty here, while the real proxy returns the disabled_cmds list from its config.
     */
    @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
    @Override public ProxyConfig getConfig() { return this; }
    @Override public boolean isLogCommands() { return false; }
    /**
     * The real proxy looks the name up in its message bundle and formats the args into it; here
     * the key comes back with the args appended.
     */
    @Override public String getTranslation(String name, Object... args) { return name + ( args.length > 0 ? " " + Arrays.toString( args ) : "" ); }
    @Override public Map<String, ServerInfo> getServers() { return servers; }
    @Override public ServerInfo getServerInfo(String name) { return servers.get( name ); }
    @Override public ProxiedPlayer getPlayer(String name) { return players.get( name ); }
    @Override public Collection<ProxiedPlayer> getPlayers() { return new ArrayList<>( players.values() ); }
    @Override public int getOnlineCount() { return players.size(); }
    @Override public TaskScheduler getScheduler() { return scheduler; }
    @Override public PluginManager getPluginManager() { return pluginManager; }
    @Override public CommandSender getConsole() { return console; }

    /**
     * These members throw, where the real proxy answers: getName and getVersion give its name and
     * version, getPlayer by UUID finds a player, stop shuts it down and broadcast messages every
     * player.
     */
    @Override public String getName() { throw new UnsupportedOperationException(); }
    @Override public String getVersion() { throw new UnsupportedOperationException(); }
    @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
    @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
    @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
    @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
    @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
    @Override public void stop() { throw new UnsupportedOperationException(); }
    @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
    @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
    @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
    @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
    @Override public int getProtocolVersion() { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(String message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
    @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
    @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
    @Override public Title createTitle() { throw new UnsupportedOperationException(); }
    @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
    @Override public int getTimeout() { throw new UnsupportedOperationException(); }
    @Override public String getUuid() { throw new UnsupportedOperationException(); }
    @Override public Collection<ListenerInfo> getListeners() { throw new UnsupportedOperationException(); }
    @Override public boolean isOnlineMode() { throw new UnsupportedOperationException(); }
    @Override public int getRemotePingCache() { throw new UnsupportedOperationException(); }
    @Override public int getPlayerLimit() { throw new UnsupportedOperationException(); }
    @Override public int getServerConnectTimeout() { throw new UnsupportedOperationException(); }
    @Override public int getRemotePingTimeout() { throw new UnsupportedOperationException(); }
    @Override public int getThrottle() { throw new UnsupportedOperationException(); }
    @Override public boolean isIpForward() { throw new UnsupportedOperationException(); }
    @Override public String getFavicon() { throw new UnsupportedOperationException(); }
    @Override public Favicon getFaviconObject() { throw new UnsupportedOperationException(); }

    /**
     * The proxy console: it has every permission and prints what it is sent.
     */
    private static class Console implements CommandSender
    {
        @Override public String getName() { return "CONSOLE"; }
        @Override public void sendMessage(String message) { System.out.println( message ); }
        @Override public void sendMessage(BaseComponent message) { System.out.println( message.toLegacyText() ); }
        @Override public boolean hasPermission(String permission) { return true; }

        /**
         * sendMessages and the component-array sendMessage throw, whereas the real console prints
         * each message.
         */
        @Override public void sendMessages(String... messages) { throw new UnsupportedOperationException(); }
        @Override public void sendMessage(BaseComponent... message) { throw new UnsupportedOperationException(); }
        @Override public Collection<String> getGroups() { throw new UnsupportedOperationException(); }
        @Override public void addGroups(String... groups) { throw new UnsupportedOperationException(); }
        @Override public void removeGroups(String... groups) { throw new UnsupportedOperationException(); }
        @Override public void setPermission(String permission, boolean value) { throw new UnsupportedOperationException(); }
        @Override public Collection<String> getPermissions() { throw new UnsupportedOperationException(); }
    }
}
