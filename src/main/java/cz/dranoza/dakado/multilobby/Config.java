/*
 * Loads config.yml from the plugin data folder, first copying the bundled default there if the
 * file is missing. It then copies every setting into public static fields that the rest of the
 * plugin reads directly. Colour codes written with & are turned into section signs while loading.
 * Each balancing group is built into a BalancingGroup, and its server list is expanded against the
 * servers the proxy has registered, so calling loadConfig before servers are registered leaves
 * wildcard and regex entries unmatched. The resulting groups map is what GroupManager searches.
 */
package cz.dranoza.dakado.multilobby;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Config
{
    public static List<String> lobies;

    public static int version;
    public static List<String> ignored;
    public static String motd;
    public static String kickmsg;
    public static String spamblock = "";
    public static String cmdblock = "";
    public static Map<String, List<String>> cmdblacklistmap = new HashMap<>();
    public static Map<String, List<String>> additionalmap = new HashMap<>();
    public static Map<String, Integer> additionalcurrentnumber = new HashMap<>();
    public static String wrongnumber;
    public static String noperm;
    public static String badargs;
    public static String name;
    public static String gsay_prefix;
    public static String nolobbyonline;

    public static List<String> kickmoveblacklist = new ArrayList<>();

    public static int printInfoInterval = 5;
    public static boolean advancedHubCommands = false;
    public static boolean alwaysForceFallbacks = false;
    public static boolean kickMoveOnLogin = false;
    public static String multilobby_priority = "LOW";
    public static List<String> glist_excluded = new ArrayList<>();

    public static List<String> sharedChatIgnoreList = new ArrayList<>();
    public static List<String> kickWhitelist = new ArrayList<>();

    public static Map<String, BalancingGroup> groups = new HashMap<>();

    public static boolean motdenabled, kickmove, externalglag, enablekickmsg, cmdcooldown, forcelogingroup, sharedChatDebug, extraDebug;
    public static int detectioninterval, sockettimeout;
    public static boolean chat, glist, player, debug, offlinedetection, slashlobby, cmdblacklist, additionalbalancing, printinfo, sharedchatforceformat;
    public static String chatformat;

    public static boolean limitSwitches = true;
    public static int switchClearInterval = 10;
    public static int maxSwitches = 5;
    public static String exceededMessage = "You are switching servers too quickly!";

    /**
     * Can be called again to reload. groups and ignored are rebuilt on each call; the other fields
     * are overwritten value by value.
     */
    public static void loadConfig()
    {
        ignored = new ArrayList<>();

        if(!MultiLobby.plugin.getDataFolder().exists())
        {
            MultiLobby.plugin.getDataFolder().mkdir();
        }
        File file = new File(MultiLobby.plugin.getDataFolder(), "config.yml");
        if(!file.exists())
        {
            try (InputStream defaults = MultiLobby.plugin.getResourceAsStream("config.yml"))
            {
                Files.copy(defaults, file.toPath());
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

        }
        try
        {
            // If loading throws, MultiLobby.cfg keeps whatever it held before and the reads below
            // use that.
            MultiLobby.cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(MultiLobby.plugin.getDataFolder(), "config.yml"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        Configuration cfg = MultiLobby.cfg;

        Config.debug = cfg.getBoolean("debug");
        Config.extraDebug = cfg.getBoolean("extradebug");

        // The priority is replaced only when the key is present, so "LOW" stays otherwise.
        if(cfg.getString("multilobby-priority") != null)
            Config.multilobby_priority = cfg.getString("multilobby-priority");
        Config.advancedHubCommands = cfg.getBoolean("advanced-hub-commands");
        Config.gsay_prefix = cfg.getString("gsay-prefix");
        Config.forcelogingroup = cfg.getBoolean("force-login-group");
        Config.alwaysForceFallbacks = cfg.getBoolean("always-force-fallbacks");

        // These assignments overwrite the field initialisers on every load.
        Config.limitSwitches = cfg.getBoolean("security.limit-max-rejoins");
        Config.switchClearInterval = cfg.getInt("security.clear-interval");
        Config.maxSwitches = cfg.getInt("security.max-rejoins");
        Config.exceededMessage = cfg.getString("security.limit-exceeded-message");

        Config.slashlobby = cfg.getBoolean("slash-lobby");
        Config.printinfo = cfg.getBoolean("printinfo");
        Config.enablekickmsg = cfg.getBoolean("enablekickmsg");

        // Turns colour codes written with & into section signs, e.g. "&cKicked" becomes
        // "§cKicked". "&r" is left out, so the "&reason" placeholder stays intact.
        Config.kickmsg = cfg.getString("kickmsg").replaceAll("(&([a-fk-o0-9]))", "§$2");

        Config.cmdblacklist = cfg.getBoolean("cmdblacklist.enabled");
        Config.cmdcooldown = cfg.getBoolean("cmdcooldown");
        Config.player = cfg.getBoolean("player-enabled");
        Config.kickmove = cfg.getBoolean("kick-move.enabled");
        Config.kickMoveOnLogin = cfg.getBoolean("kick-move.allow-on-login-group");

        Config.sharedChatIgnoreList = cfg.getStringList("shared-chat-ignore-list");
        Config.sharedchatforceformat = cfg.getBoolean("shared-chat-force-format");

        Config.sharedChatDebug = cfg.getBoolean("shared-chat-debug");
        Config.chat = cfg.getBoolean("enable-shared-chat");
        Config.glist = cfg.getBoolean("custom-glist");

        Config.chatformat = cfg.getString("shared-chat-format");

        // Unlike kickmsg, this colour class includes r, so "&r" becomes a reset code here.
        Config.spamblock = cfg.getString("spamblock").replaceAll("(&([a-fk-or0-9]))", "§$2");
        Config.cmdblock = cfg.getString("cmdblock").replaceAll("(&([a-fk-or0-9]))", "§$2");
        Config.nolobbyonline = cfg.getString("noonlinelobbyfound").replaceAll("(&([a-fk-or0-9]))", "§$2");

        Config.version = cfg.getInt("version");

        // Clearing first means a reload drops groups removed from the file instead of keeping
        // stale ones.
        Config.groups.clear();

        System.out.println("(MultiLobby) Currently loaded proxy servers: " + MultiLobby.plugin.getProxy().getServers().size());

        for(String groupName : cfg.getSection("balancing-groups").getKeys())
        {
            BalancingGroup g = new BalancingGroup();

            g.setName(groupName);
            g.setBalancing(cfg.getBoolean("balancing-groups." + groupName + ".balancing"));
            g.setClearChat(cfg.getBoolean("balancing-groups." + groupName + ".clear-chat"));
            g.setInternalBalancing(cfg.getBoolean("balancing-groups." + groupName + ".internal-balancing"));
            g.setLogin(cfg.getBoolean("balancing-groups." + groupName + ".is-login-group"));
            g.setMain(cfg.getBoolean("balancing-groups." + groupName + ".is-main"));
            g.setSharedChat(cfg.getBoolean("balancing-groups." + groupName + ".shared-chat"));

            List<String> serverList = cfg.getStringList("balancing-groups." + groupName + ".servers");

            // Matches are collected in side lists and applied after the loop, because changing
            // serverList while iterating it would throw ConcurrentModificationException.
            List<String> wildcardsToRemove = new ArrayList<>();
            List<String> wildcardsToAdd = new ArrayList<>();

            if(serverList != null)
            {
                for(String serverStr : serverList)
                {
                    if(serverStr.contains("*"))
                    {
                        // Every '*' is stripped and the rest is used as a prefix, wherever the
                        // star stood. For example, "lobby-*" with proxy servers lobby-1, lobby-2
                        // and game-1 removes the pattern and adds lobby-1 and lobby-2.
                        String withoutStarWildcard = serverStr.replace("*", "");
                        wildcardsToRemove.add(serverStr);

                        for(String serverName : MultiLobby.plugin.getProxy().getServers().keySet())
                        {
                            if(serverName.startsWith(withoutStarWildcard))
                            {
                                wildcardsToAdd.add(serverName);
                                if(Config.debug)
                                    System.out.println("(MultiLobby) Found wildcard: '" + serverStr + "' server: " + serverName);
                            }
                        }
                    }
                }
            }

            // Additions are appended to the end of the configured list. A server listed by name
            // and also matched by a wildcard appears twice.
            for(String str : wildcardsToAdd)
                serverList.add(str);
            for(String str : wildcardsToRemove)
                serverList.remove(str);

            List<String> regexList = cfg.getStringList("balancing-groups." + groupName + ".regex-servers");

            if(regexList != null)
            {
                for(String regex : regexList)
                {
                    for(String serverName : MultiLobby.plugin.getProxy().getServers().keySet())
                    {
                        // String.matches needs the whole name to match. For example,
                        // "lobby-[0-9]+" accepts "lobby-12" but not "lobby-12a". Regex hits are
                        // appended without removing duplicates.
                        if(serverName.matches(regex))
                            serverList.add(serverName);
                    }
                }
            }

            g.setServers(serverList);

            g.setFallbackGroup(cfg.getString("balancing-groups." + groupName + ".fallback-group"));

            List<PermissionRedirect> redirects = new ArrayList<>();

            // Any exception while reading redirects is swallowed, and the partly built list is
            // discarded because setRedirects runs only after the loop.
            try
            {
                for(String str : cfg.getSection("balancing-groups." + groupName + ".permission-redirect").getKeys())
                {
                    PermissionRedirect r = new PermissionRedirect();

                    r.setPermission(cfg.getString("balancing-groups." + groupName + ".permission-redirect." + str + ".permission"));
                    r.setTargetGroup(cfg.getString("balancing-groups." + groupName + ".permission-redirect." + str + ".targetGroup"));

                    redirects.add(r);
                }
                g.setRedirects(redirects);
            }
            catch (Exception ignored) {}
            
            System.out.println("(MultiLobby) Loaded " + groupName + " balancing group with " + g.getServers().size() + " servers!");

            // The key is the section name from the file, which is also the name
            // GroupManager.getGroupByName expects.
            groups.put(groupName, g);
        }

        Config.detectioninterval = cfg.getInt("detectioninterval");
        Config.sockettimeout = cfg.getInt("socket-timeout");
        Config.printInfoInterval = cfg.getInt("printinfointerval");
        // Intervals of 1 or less are replaced by 5. For example, 0 or 1 become 5, while 2 stays 2.
        if(Config.printInfoInterval <= 1)
            Config.printInfoInterval = 5;
        Config.motd = cfg.getString("motd");
        Config.offlinedetection = cfg.getBoolean("offlinedetection");
        Config.lobies = cfg.getStringList("lobbies");
        Config.motdenabled = cfg.getBoolean("motdenabled");

        if(Config.cmdblacklist)
        {
            // Entries are looked up only for servers the proxy knows at load time, keyed by those
            // server names. A key for an unregistered server is ignored.
            for(String server : MultiLobby.plugin.getProxy().getServers().keySet())
            {
                if(cfg.getStringList("cmdblacklist." + server) != null)
                {
                    List<String> cmds = new ArrayList<>();

                    for(String cmd : cfg.getStringList("cmdblacklist." + server))
                    {
                        // Commands are stored in lower case, so "/Spawn" is kept as "/spawn".
                        cmds.add(cmd.toLowerCase());
                    }

                    // cmdblacklistmap is not cleared on reload, so this overwrites entries for
                    // listed servers and keeps any others.
                    cmdblacklistmap.put(server, cmds);
                }
            }
        }

        Config.wrongnumber = cfg.getString("wrongnumber").replaceAll("(&([a-fk-or0-9]))", "§$2");
        Config.noperm = cfg.getString("noperm").replaceAll("(&([a-fk-or0-9]))", "§$2");
        Config.externalglag = cfg.getBoolean("glag-external-status");
        Config.badargs = cfg.getString("badarguments").replaceAll("(&([a-fk-or0-9]))", "§$2");
        Config.name = cfg.getString("name");

        Config.additionalbalancing = cfg.getBoolean("additional-balancing.enabled");
        if(Config.additionalbalancing)
        {
            for(String s : cfg.getStringList("additional-balancing.enabledgroups"))
            {
                // Each enabled group name maps to the list under additional-balancing.<name>, and
                // its counter restarts at 0 on every load.
                additionalmap.put(s, cfg.getStringList("additional-balancing." + s));
                additionalcurrentnumber.put(s, 0);
            }
        }

        Config.kickmoveblacklist = cfg.getStringList("kick-move.reason-blacklist");
        Config.kickWhitelist = cfg.getStringList("kick-move.reason-whitelist");
        Config.glist_excluded = cfg.getStringList("glag-excluded");
    }
}
