/*
 * Tests the plugin's features on one shared test proxy, started once with servers lobby1, lobby2
 * and game1 and no config edit, so the plugin writes its own config.yml. Each test feeds console
 * lines through Host.run, then checks the printed text or the server a player ends on. Config
 * changes go through reload, which rewrites config.yml from the bundled source with an edit
 * applied. restoreConfig reloads the unedited copy after every test, so no edit reaches the next
 * one. The proxy is never restarted, so player cooldowns and earlier balancer picks carry over
 * from test to test.
 */
package cz.dranoza.dakado.multilobby;

import static cz.dranoza.dakado.multilobby.Host.*;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plugin's features on its default config, as copied on its first run. Each test uses players of
 * its own, so the switch limit of one does not reach another.
 */
class PluginIT {

	/**
	 * This text replaces the balancing-groups header line, so a group named extra comes first
	 * among the groups. It lists game9, which the proxy lacks because only lobby1, lobby2 and
	 * game1 are started.
	 */
	static final String EXTRA_GROUP = "balancing-groups:\n  extra:\n    balancing: true\n    servers:\n    - game9\n";

	@BeforeAll
	static void startHost() throws Exception {
		// lobby1 is named first, so the test proxy's join connects every new player to lobby1.
		start(null, "lobby1", "lobby2", "game1");
		// Balancing skips servers the plugin sees as offline, as TimersIT shows, so the tests wait
		// for its StatusManager to report all three servers up.
		assertTrue(await(() -> online("lobby1") && online("lobby2") && online("game1")));
		// The first joins after a fresh start, before any other pick of the main group.
		run("join Ann", "join Ben");
	}

	@AfterEach
	void restoreConfig() throws Exception {
		// An identity edit writes the bundled config back unchanged and reloads it, undoing
		// whatever edit the finished test made; it also runs after tests that edited nothing.
		reload(c -> c);
	}

	@Test
	void loadCopiesConfigLoadsGroupsAndRegistersCommands() throws Exception {
		// start was given no edit, so this file is the plugin's first-run copy; text equal to the
		// source resources file means the plugin copied the bundled config unchanged.
		assertEquals(bundledConfig(), Files.readString(CONFIG));
		// The two servers are lobby1 and lobby2; game1 belongs to the game group, as later tests
		// show.
		assertTrue(startLog.contains("(MultiLobby) Loaded main balancing group with 2 servers!"), startLog);
		assertTrue(startLog.contains("(MultiLobby) Successfuly enabled!"));
		// Set equality fails on any command added or dropped, not only on a missing one.
		assertEquals(Set.of("lobby", "hub", "mldebug", "glist", "mlreload", "glag", "gbalance", "mlinfo", "gsay", "gsend", "ggsend", "forcesend", "player", "find"),
				proxy.getPluginManager().getCommands().stream().map(Map.Entry::getKey).collect(Collectors.toSet()));
	}

	@Test
	void joinsAreBalancedRoundRobinOverTheMainGroup() throws Exception {
		// Ann and Ben joined first at startup, in that order, so the first pick of the main group
		// gave lobby1 and the second gave lobby2.
		assertEquals("lobby1", server("Ann"));
		assertEquals("lobby2", server("Ben"));
		// Players connecting at the same moment on several threads still take turns.
		ExecutorService threads = Executors.newFixedThreadPool(8);
		Map<Object, Integer> picks = new HashMap<>();
		// Twenty thousand picks run over eight threads. Strict alternation over two servers gives
		// exactly 10000 each, while a pick lost or repeated under contention shifts the counts.
		// The even total also leaves the alternation where it started for later tests.
		for(Future<Object> pick : threads.invokeAll(Collections.nCopies(20000, () -> call("MainBalancer", "getNextServer", "main")))) {
			picks.merge(pick.get(), 1, Integer::sum);
		}
		threads.shutdown();
		// The keys are compared with the String names in Map.of, so this passes only when
		// getNextServer returns server names as Strings.
		assertEquals(Map.of("lobby1", 10000, "lobby2", 10000), picks);
	}

	@Test
	void permissionRedirectsOnForcedLoginAndOnSwitch() throws Exception {
		// Removing a '#' before a four-space indent turns on config lines that the bundled file
		// keeps commented out; the rest of this test runs with those lines active.
		reload(c -> c.replace("#    ", "    "));
		// Eve joins with multilobby.vip after her name and Fay with nothing. Both go to game1 and
		// then ask for the game group, where only Eve is turned away to a lobby.
		run("join Eve multilobby.vip", "join Fay", "gsend Eve game1", "gsend Fay game1", "ggsend Eve game", "ggsend Fay game");
		assertTrue(server("Eve").startsWith("lobby"));
		assertEquals("game1", server("Fay"));
		// force-login-group is set to true, and the game group, matched by its three lines,
		// becomes the login group; the other is-login-group lines keep their values.
		reload(c -> c.replace("#    ", "    ").replace("force-login-group: false", "force-login-group: true")
				.replace("  game:\n    is-main: false\n    is-login-group: false", "  game:\n    is-main: false\n    is-login-group: true"));
		// Cid, without the extra word, is placed on the login group's game1; Dee, with
		// multilobby.vip, ends in a lobby instead.
		run("join Cid", "join Dee multilobby.vip");
		assertEquals("game1", server("Cid"));
		assertTrue(server("Dee").startsWith("lobby"));
	}

	@Test
	void internalBalancingDecidesMovesInsideAGroup() throws Exception {
		// With the default internal-balancing: false, moving from lobby2 into the main group sends
		// both players to lobby1.
		run("join Gus", "join Hal", "gsend Gus lobby2", "gsend Hal lobby2", "ggsend Gus main", "ggsend Hal main");
		assertEquals("lobby1", server("Gus"));
		assertEquals("lobby1", server("Hal"));
		// replaceFirst changes only the first internal-balancing key in file order.
		reload(c -> c.replaceFirst("internal-balancing: false", "internal-balancing: true"));
		run("gsend Gus lobby2", "gsend Hal lobby2", "ggsend Gus main", "ggsend Hal main");
		// With internal balancing on, two moves into the group from the same server are spread
		// over different lobbies.
		assertNotEquals(server("Gus"), server("Hal"));
	}

	@Test
	void tooManyConnectsInOneWindowDisconnect() {
		// Counting the join, Ida connects six times in one window, which passes the default switch
		// limit. The disconnect also takes her off the proxy's player map, so getPlayer then gives
		// null.
		String out = run("join Ida", "gsend Ida game1", "gsend Ida lobby1", "gsend Ida lobby2", "gsend Ida game1", "gsend Ida lobby1");
		assertTrue(out.contains("[Ida] disconnected: §cYou are switching servers too quickly!"), out);
		assertNull(proxy.getPlayer("Ida"));
	}

	@Test
	void kickedPlayerIsMovedToTheFallbackGroup() {
		// Jon is kicked from game1 with a reason that is not on the empty default
		// reason-whitelist. The test proxy then moves him to the server the plugin set on the
		// cancelled kick event, and he still gets the kick message.
		String out = run("join Jon", "gsend Jon game1", "kick Jon Server closed");
		assertTrue(server("Jon").startsWith("lobby"));
		assertTrue(out.contains("[Jon] §cYou were kicked: Server closed"), out);
	}

	@Test
	void kickStandsOnListedReasonsLoginGroupAndNoOtherServer() throws Exception {
		// Each step sets up one case where the plugin lets a kick end in a disconnect; the test
		// proxy disconnects whenever the kick event is not cancelled with a server to go to.
		assertTrue(run("join Kim", "kick Kim You are banned").contains("[Kim] disconnected: §fYou are banned"));
		reload(c -> c.replace("reason-whitelist: []", "reason-whitelist: [maintenance]"));
		// Listing maintenance in reason-whitelist makes a kick with that exact reason stand.
		assertTrue(run("join Lea", "kick Lea maintenance").contains("[Lea] disconnected:"));
		// Only the first is-login-group key in file order is switched on, and with
		// allow-on-login-group left false, Max's kick stands.
		reload(c -> c.replaceFirst("is-login-group: false", "is-login-group: true"));
		assertTrue(run("join Max", "kick Max Server closed").contains("[Max] disconnected:"));
		// Adding allow-on-login-group: true to the same edit lets the plugin move Ned to a
		// different server instead of dropping him; server would fail on a disconnected player.
		reload(c -> c.replaceFirst("is-login-group: false", "is-login-group: true").replace("allow-on-login-group: false", "allow-on-login-group: true"));
		run("join Ned");
		String from = server("Ned");
		run("kick Ned Server closed");
		assertNotEquals(from, server("Ned"));
		// With game as the fallback group, a player kicked from game1 has no other server there
		// and is disconnected.
		reload(c -> c.replace("fallback-group: main", "fallback-group: game"));
		assertTrue(run("join Oli", "gsend Oli game1", "kick Oli Server closed").contains("[Oli] disconnected:"));
	}

	@Test
	void proxyPingShowsTheMotd() {
		// The test proxy prints the ping description as legacy text and starts with a fixed text
		// of its own, so finding this colour-coded MOTD shows the plugin's ping listener replaced
		// it.
		assertTrue(run("ping").contains("§6MultiLobby §7network"));
	}

	@Test
	void blacklistedCommandIsRefusedUnlessBypassed() {
		// /spawn is not a proxy command, so the test proxy prints an 'issued' line whenever the
		// chat event goes through. Pam's missing line shows her event was cancelled, while Quin,
		// joined with ml.cmd.bypass, passes.
		String out = run("join Pam", "join Quin ml.cmd.bypass", "gsend Pam game1", "gsend Quin game1", "chat Pam /spawn", "chat Quin /spawn");
		assertTrue(out.contains("[Pam] §c§cThis command is blocked on this server!"), out);
		assertFalse(out.contains("Pam issued /spawn"));
		assertTrue(out.contains("Quin issued /spawn"));
	}

	@Test
	void chatIsSharedWithTheOtherServersOfTheGroup() throws Exception {
		// Sam and Tom are on two servers of the main group, and Uma is on game1 of another group.
		// Only Tom gets Sam's line, tagged with Sam's server, and a message starting with ! is not
		// shared.
		String out = run("join Sam", "join Tom", "join Uma", "gsend Sam lobby1", "gsend Tom lobby2", "gsend Uma game1", "chat Sam hello", "chat Sam !hidden");
		assertTrue(out.contains("[Tom] §7[lobby1] Sam: §fhello"), out);
		assertFalse(out.contains("[Uma] §7"));
		assertFalse(out.contains("[Sam] §7"));
		assertFalse(out.contains("Sam: §f!hidden"));
		// With force-format on, Sam sees the formatted line himself. The test proxy's plain '<Sam>
		// again' echo is gone because it is printed only for chat events that were not cancelled.
		reload(c -> c.replace("shared-chat-force-format: false", "shared-chat-force-format: true"));
		out = run("chat Sam again");
		assertTrue(out.contains("[Sam] §7[lobby1] Sam: §fagain"), out);
		assertFalse(out.contains("<Sam> again"));
	}

	@Test
	void lobbyCommandReturnsToTheMainGroup() {
		// The plugin registers /lobby as a proxy command, so the test proxy dispatches the chat
		// line to it instead of printing an issued line.
		run("join Vic", "gsend Vic game1", "chat Vic /lobby");
		assertTrue(server("Vic").startsWith("lobby"));
	}

	@Test
	void lobbyCommandDirectJoinCooldownFallbacksAndBlacklist() throws Exception {
		// A number after /lobby picks that lobby only for the player joined with
		// multilobby.directjoin; Xia's request leaves her on game1.
		run("join Wes multilobby.directjoin", "join Xia", "gsend Wes game1", "gsend Xia game1", "chat Wes /lobby 2", "chat Xia /lobby 2");
		assertEquals("lobby2", server("Wes"));
		assertEquals("game1", server("Xia"));
		// /hub right after Wes's /lobby falls within the cooldown.
		assertTrue(run("chat Wes /hub").contains("[Wes] §cPlease wait a few seconds"));
		assertTrue(run("join Yul multilobby.directjoin", "chat Yul /lobby x").contains("[Yul] (MultiLobby) §cThere is no lobby with that number!"));
		// With always-force-fallbacks on, Zed, already on lobby2, is left there, while Abe is sent
		// from game1 to a lobby.
		reload(c -> c.replace("always-force-fallbacks: false", "always-force-fallbacks: true"));
		run("join Zed", "join Abe", "gsend Zed lobby2", "gsend Abe game1", "chat Zed /lobby", "chat Abe /lobby");
		assertEquals("lobby2", server("Zed"));
		assertTrue(server("Abe").startsWith("lobby"));
		// Adding /lobby under /spawn in the blocked-command list makes the plugin refuse its own
		// lobby command on game1.
		reload(c -> c.replace("  - /spawn", "  - /spawn\n  - /lobby"));
		assertTrue(run("join Bea", "gsend Bea game1", "chat Bea /lobby").contains("[Bea] §c§cThis command is blocked on this server!"));
		assertEquals("game1", server("Bea"));
	}

	@Test
	void mldebugTogglesDebugOutput() {
		// The second mldebug turns debug off again, so later tests don't get these lines in their
		// output.
		String out = run("mldebug", "join Cal", "gsend Cal game1");
		assertTrue(out.contains("Debug has been enabled"));
		assertTrue(out.contains("(MultiLobby) Player Cal is connecting directly to game1"), out);
		assertTrue(run("mldebug").contains("Debug has been disabled"));
	}

	@Test
	void mlreloadAppliesAChangedGroupAtOnce() throws Exception {
		// The file is written directly rather than through reload, so mlreload's own message and
		// mlinfo's listing land in the same output.
		Files.writeString(CONFIG, bundledConfig().replace("balancing-groups:\n", EXTRA_GROUP));
		String out = run("mlreload", "mlinfo");
		assertTrue(out.contains("(MultiLobby) Config and variables have been reloaded."));
		assertTrue(out.contains("Group extra: (Next server: "), out);
	}

	@Test
	void glistListsPlayersPerServerLeavingExcludedOnesOut() throws Exception {
		String out = run("join Dot", "gsend Dot game1", "glist");
		// The output is matched line by line: a server's line starts with its name in brackets and
		// a player count, and must name Dot.
		assertTrue(out.lines().anyMatch(l -> l.startsWith("§a[game1] §e(") && l.contains("Dot")), out);
		assertTrue(out.contains("§eTotal players online: §a" + proxy.getOnlineCount()));
		// Listing game1 under glag-excluded leaves it out of glist as well.
		reload(c -> c.replace("glag-excluded: []", "glag-excluded: [game1]"));
		assertFalse(run("glist").contains("[game1]"));
	}

	@Test
	void glagShowsTheStatusOfAGroup() {
		String out = run("glag game");
		for(String line : List.of("§6Uptime: §c", "§6System load: ", "§6Maximum memory: §c", "§6Players: §c", "§6Main group: §cmain", "§6Server §agame1§6, §c")) {
			assertTrue(out.contains(line), out);
		}
		// (?s) lets .* run across lines; Files needs two numbers with a slash between them,
		// whatever their values.
		assertTrue(out.matches("(?s).*§6Files: §c\\d+/\\d+.*"), out);
		assertTrue(out.contains("§a(Online)"));
		assertTrue(run("glag nosuch").contains("Group nosuch does not exist!"));
	}

	@Test
	void mlinfoMarksInvalidServers() throws Exception {
		// game9 is not a server of the proxy, so mlinfo marks it invalid, while game1's line ends
		// without a mark.
		reload(c -> c.replace("balancing-groups:\n", EXTRA_GROUP));
		String out = run("mlinfo");
		assertTrue(out.contains("Group main: (Next server: lobby"), out);
		assertTrue(out.contains("  - 'game9'§c Invalid server!"));
		assertTrue(out.contains("  - 'game1'\n"));
	}

	@Test
	void wildcardAndRegexEntriesExpandToTheProxyServers() throws Exception {
		// lob* matches lobby1 and lobby2 and game[0-9]+ matches game1, which makes the 3; ame1
		// adds no fourth server.
		String out = reload(c -> c.replace("balancing-groups:\n", "balancing-groups:\n  wild:\n    servers:\n    - lob*\n    regex-servers:\n    - game[0-9]+\n    - ame1\n"));
		assertTrue(out.contains("(MultiLobby) Loaded wild balancing group with 3 servers!"), out);
		// mlinfo shows the expanded names, not the pattern.
		assertFalse(run("mlinfo").contains("lob*"));
	}

	@Test
	void gsayReachesEveryPlayer() {
		// The broadcast line ends with a space after the message.
		assertTrue(run("join Eli", "gsay hello all").contains("[Eli] §c[Broadcast] §fhello all "));
	}

	@Test
	void gsendAndForcesendMoveToTheNamedServer() {
		run("join Fox", "join Gil", "gsend Fox game1", "gsend Gil game1", "gsend Fox lobby2", "forcesend Gil lobby2");
		assertEquals("lobby2", server("Fox"));
		assertEquals("lobby2", server("Gil"));
	}

	@Test
	void ggsendAndGbalanceMoveToAGroup() {
		run("join Hana", "join Ivo", "ggsend Hana game", "gbalance Ivo game");
		assertEquals("game1", server("Hana"));
		assertEquals("game1", server("Ivo"));
		// An unknown group gives a different message from each of the two commands.
		assertTrue(run("gbalance Ivo nosuchgroup").contains("§cServer not found!"));
		assertTrue(run("ggsend Ivo nosuchgroup").contains("(MultiLobby) Error: There is no group: nosuchgroup"));
	}

	@Test
	void playerAndFindTellWhereAPlayerIs() {
		String out = run("join Jack", "gsend Jack game1", "player Jack", "find Jac");
		assertTrue(out.contains("§bJack§e is on the server game1"), out);
		assertTrue(out.contains("§eThis player is not online."));
		assertTrue(out.contains("§e- §cJack§l§e ||   §bgame1"));
	}

	@Test
	void commandsRefuseWithoutPermissionWithBadArgumentsAndOnCooldown() {
		// Kai joined with no extra word and runs nine commands from chat, so they go through his
		// permission checks rather than the console's, which grants everything.
		String out = run("join Kai", "chat Kai /gsend Kai game1", "chat Kai /forcesend Kai game1", "chat Kai /ggsend Kai game", "chat Kai /gbalance Kai game",
				"chat Kai /gsay hi", "chat Kai /glag", "chat Kai /player Kai", "chat Kai /mldebug", "chat Kai /mlinfo");
		// split with limit -1 keeps a trailing empty piece, so pieces minus one counts the message
		// even when it ends the output: 6 of the 9 commands give this message and one gives No
		// permission!.
		assertEquals(6, out.split("\\[Kai\\] §cYou don't have permission to do that!", -1).length - 1, out);
		assertTrue(out.contains("[Kai] §cNo permission!"));
		assertFalse(out.contains("Debug has been"));
		assertFalse(out.contains("Group main"));
		assertTrue(run("chat Kai /glag").contains("[Kai] §cPlease wait a few seconds"));
		// These lines come from the console; the fourth asks to send Kai to the server he is
		// already on.
		out = run("gsend Kai", "gsend Nobody game1", "gsend Kai nowhere", "gsend Kai " + server("Kai"), "player", "find");
		assertTrue(out.contains("§cWrong arguments! Usage /gsend <player> <server>"));
		assertTrue(out.contains("§cThis player is not online"));
		assertTrue(out.contains("§cThe target server does not exists!"));
		assertTrue(out.contains("§cPlayer is already on that server!"));
		assertTrue(out.contains("§cWrong arguments! Usage: /player <player>!"));
		assertTrue(out.contains("§cWrong arguments! Usage: /find <player>!"));
	}

	@Test
	void otherPluginsUseTheApi() throws Exception {
		run("join Mia", "join Nia");
		ProxiedPlayer mia = proxy.getPlayer("Mia"), nia = proxy.getPlayer("Nia");
		Object api = call("MultiLobby", "getInstance");
		Class<?> apiType = pluginClass("api.MultiLobbyAPI"), groupType = pluginClass("BalancingGroup");
		Object group = groupType.getConstructor().newInstance();
		groupType.getMethod("setName", String.class).invoke(group, "api");
		groupType.getMethod("setServers", List.class).invoke(group, new ArrayList<>(List.of("game1")));
		apiType.getMethod("addGroup", groupType).invoke(api, group);
		assertSame(group, apiType.getMethod("getGroup", String.class).invoke(api, "api"));
		// Adding a group whose name is already taken throws IllegalStateException, which
		// reflection wraps in InvocationTargetException.
		assertInstanceOf(IllegalStateException.class, assertThrows(InvocationTargetException.class, () -> apiType.getMethod("addGroup", groupType).invoke(api, group)).getCause());
		apiType.getMethod("sendPlayerToGroup", ProxiedPlayer.class, String.class).invoke(api, mia, "api");
		assertEquals("game1", server("Mia"));
		apiType.getMethod("removeGroup", String.class).invoke(api, "api");
		// After removal, getGroup throws NullPointerException instead of returning null.
		assertInstanceOf(NullPointerException.class, assertThrows(InvocationTargetException.class, () -> apiType.getMethod("getGroup", String.class).invoke(api, "api")).getCause());

		// The int 2 is boxed to Integer, and call's wrap() turns an int parameter type into
		// Integer, so the overload taking a number matches; the later String argument picks the
		// overload taking a server name.
		call("MultiLobby", "directJoin", mia, 2);
		assertEquals("lobby2", server("Mia"));
		call("MultiLobby", "sendPlayerToGroup", mia, "game");
		assertEquals("game1", server("Mia"));
		call("MultiLobby", "directJoin", nia, "game1");
		call("MultiLobby", "joinFallbackLobby", nia);
		assertTrue(server("Nia").startsWith("lobby"));
		assertEquals("lobby1", call("MultiLobby", "getFirstOnlineLobby"));
		assertEquals("", call("MultiLobby", "getPrefix", mia));
		assertEquals("", call("MultiLobby", "getSufix", mia));
	}

	@Test
	void countryLobbyFollowsThePlayersAddress() throws Exception {
		run("join Oda", "join Pia");
		ProxiedPlayer oda = proxy.getPlayer("Oda"), pia = proxy.getPlayer("Pia");
		call("country.Data", "enableCountryBalancer");
		call("country.Data", "playerLogin", oda, "77.75.77.53");
		call("country.Data", "playerLogin", pia, "8.8.8.8");
		// await polls because the country may not be set yet when playerLogin returns; Oda's
		// address resolves to CZ.
		assertTrue(await(() -> country("Oda").equals("CZ")));
		assertEquals("lobby2", ((ServerInfo) call("country.Balancer", "getLobbyBalancedByPlayersCountry", oda)).getName());
		// Pia gets the lobby with fewer players, and on a tie lobby1, as the <= here expects.
		String leastFull = proxy.getServerInfo("lobby1").getPlayers().size() <= proxy.getServerInfo("lobby2").getPlayers().size() ? "lobby1" : "lobby2";
		assertEquals(leastFull, ((ServerInfo) call("country.Balancer", "getLobbyBalancedByPlayersCountry", pia)).getName());
		// Logging out drops Oda's entry, so the lookup falls back to default.
		call("country.Data", "playerLogout", "Oda");
		assertEquals("default", country("Oda"));
	}

	/**
	 * Reads the country the plugin stored for a player name.
	 */
	static String country(String player) {
		return (String) call("country.Data", "getPlayerCountry", player);
	}
}
