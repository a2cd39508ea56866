/*
 * Tests the timed features on a proxy started with a config edited before the start. The print,
 * detection and clear intervals are shortened to 2, 1 and 2, the lobby command and player options
 * are turned off, and lobby1:1 caps lobby1 at one player. Tests poll with await or sleep past an
 * interval instead of calling the timers. Only the disable test has an @Order; JUnit's
 * OrderAnnotation gives methods without one a middle default, so Integer.MAX_VALUE runs it after
 * all the others.
 */
package cz.dranoza.dakado.multilobby;

import static cz.dranoza.dakado.multilobby.Host.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The timed features, on short intervals, with lobby1 holding one player and the flags that drop
 * commands switched off; the plugin is disabled last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TimersIT {

	@BeforeAll
	static void startHost() throws Exception {
		// Each replace needs the bundled text exactly; if one no longer matches, the start runs
		// with the default value without any notice.
		start(c -> c.replace("printinfointerval: 60", "printinfointerval: 2").replace("detectioninterval: 5", "detectioninterval: 1")
				.replace("clear-interval: 10", "clear-interval: 2").replace("lobbycommand: true", "lobbycommand: false")
				.replace("player-enabled: true", "player-enabled: false"), "lobby1:1", "lobby2", "game1");
		assertTrue(await(() -> online("lobby1") && online("lobby2")));
	}

	@Test
	void switchedOffFlagsLeaveTheirCommandsOut() {
		for(String command : List.of("lobby", "hub", "player", "find")) {
			assertFalse(proxy.getPluginManager().getCommands().stream().anyMatch(e -> e.getKey().equals(command)), command);
		}
	}

	@Test
	void loadLineCountsJoinsAndPingsAndFullServersAreSkipped() throws Exception {
		List<String> lines = new ArrayList<>();
		for(int i = 0; i < 10; i++) {
			lines.add("join Load" + i);
			lines.add("ping");
		}
		run(lines.toArray(new String[0]));
		// The load line is printed every 2 seconds, so the whole log is polled rather than run's
		// output. The regex requires nonzero joins and pings per second, so the twenty lines must
		// have been counted.
		assertTrue(await(() -> log.toString(UTF_8).matches("(?s).*Load avg: .* \\| Players: \\d+ \\| RAM: \\d+MB \\| [1-9]\\d* joins/s \\| [1-9]\\d* pings/s.*")), log.toString(UTF_8));
		// Ten joins aimed at lobby1 still leave it with one player.
		assertEquals(1, proxy.getServerInfo("lobby1").getPlayers().size());
	}

	@Test
	void offlineServersAreSkippedAndShownOffline() throws Exception {
		run("down lobby2");
		assertTrue(await(() -> !online("lobby2")));
		// Off2 finds no online lobby with room, so the move to main disconnects him with the
		// plugin's message.
		String out = run("join Off1", "join Off2", "gsend Off2 game1", "ggsend Off2 main", "glag");
		assertEquals("lobby1", server("Off1"));
		assertTrue(out.contains("[Off2] disconnected: §cNo lobby is online, please try again later."), out);
		assertTrue(out.lines().anyMatch(l -> l.startsWith("§6Server §alobby2§6") && l.endsWith("§4(Offline)")), out);
		run("up lobby2");
		assertTrue(await(() -> online("lobby2")));
		// Once the plugin sees lobby2 up again, it is the lobby with room, so Off3 lands there.
		run("join Off3", "gsend Off3 game1", "ggsend Off3 main");
		assertEquals("lobby2", server("Off3"));
	}

	@Test
	void slashServerMovesOncePerWindow() throws Exception {
		// The second server command in one window is refused with a wait message, leaving Sla on
		// lobby2.
		String out = run("join Sla", "gsend Sla game1", "chat Sla /lobby2", "chat Sla /game1");
		assertEquals("lobby2", server("Sla"));
		assertTrue(out.contains("[Sla] §c§cPlease wait a few seconds"), out);
		// Each poll sends the command again until the window ends and the move goes through.
		assertTrue(await(() -> run("chat Sla /game1").contains("Sla connected to game1")));
	}

	@Test
	void switchCountsClearEachWindow() throws Exception {
		run("join Sw", "gsend Sw game1", "gsend Sw lobby2", "gsend Sw game1", "gsend Sw lobby2");
		// 2.5 seconds outlasts the 2-second clear-interval, so Sw's earlier switch count is
		// cleared and the next gsend works.
		Thread.sleep(2500);
		run("gsend Sw game1");
		assertEquals("game1", server("Sw"));
	}

	@Test
	@Order(Integer.MAX_VALUE)
	void disableStopsTheOfflineDetectionPings() throws Exception {
		assertTrue(run("end").contains("(MultiLobby) Plugin disabled!"));
		run("down lobby2");
		// 2.5 seconds, more than twice the 1-second detection interval, pass with the plugin still
		// reporting lobby2 online, which shows the detection pings stopped.
		Thread.sleep(2500);
		assertTrue(online("lobby2"));
	}
}
