/*
 * Drives the deadend plug-in end to end. Before each test, a new server in an empty temporary
 * folder loads the compiled plug-in from target/classes and prints every line into one shared byte
 * buffer. Tests send console lines through type, which clears the buffer first, so each returned
 * string holds only what those lines caused. They check that text alongside the YAML files the
 * plug-in saves under plugins/deadend. Lines printed by the plug-in's scheduled task can arrive
 * after type returns, so await polls the buffer for them. restartWithConfig stops the plug-in,
 * replaces config.yml and starts again in the same folder.
 */
package me.Lanvalin.deadend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server with this part loaded from its plugin.yml, and types console lines. */
class deadendTest {
	/**
	 * JUnit makes a new empty folder for each test, so no config or player file carries over from
	 * one test to the next.
	 */
	@TempDir
	File folder;
	/**
	 * Shared by every server this test creates, including the one built by restartWithConfig, and
	 * never replaced; only reset clears it.
	 */
	private final ByteArrayOutputStream output = new ByteArrayOutputStream();
	/**
	 * Replaced by start; the server's constructor also makes it the one that Bukkit's static
	 * methods reach.
	 */
	private Server server;

	@BeforeEach
	void start() throws Exception {
		// Autoflush sends each printed line into the buffer at once. The server routes its logger
		// here too, so log lines such as the disable message land in output.
		server = new Server(folder, new PrintStream(output, true, StandardCharsets.UTF_8));
		// Loading reads plugin.yml, registers its commands, creates the main class and enables it,
		// so config.yml already exists when a test body starts.
		server.load(new File("target/classes"));
	}

	@AfterEach
	void stop() {
		// Disables the plug-in and cancels the tasks it scheduled, before the next test builds a
		// new server.
		server.stop();
	}

	/** Runs console lines and returns what the server printed for them. */
	private String type(String... lines) throws Exception {
		// Clearing first limits the returned text to these lines; anything printed earlier, by a
		// task among others, is dropped.
		output.reset();
		for (String line : lines) {
			// Each line is join name ip [op], chat name text, move name or quit name; anything
			// else runs as a command from the console.
			server.run(line);
		}
		return output.toString(StandardCharsets.UTF_8);
	}

	/** Waits for a line printed by the plug-in's own task. */
	private void await(String text) throws InterruptedException {
		// Polls at most 100 times with 50 ms sleeps, about 5 seconds, because the awaited line
		// comes from a task, not from a typed line.
		for (int i = 0; i < 100 && !output.toString(StandardCharsets.UTF_8).contains(text); i++) {
			Thread.sleep(50);
		}
		// Checked again after the loop, so a timeout fails with the awaited text as its message.
		assertTrue(output.toString(StandardCharsets.UTF_8).contains(text), text);
	}

	private FileConfiguration file(String path) {
		// Reads the file from disk on every call, so it shows what the plug-in has saved.
		return YamlConfiguration.loadConfiguration(new File(folder, "plugins/deadend/" + path));
	}

	private void restartWithConfig(String yaml) throws Exception {
		// Stopping first runs the plug-in's disable before the file is replaced, so the next
		// enable reads exactly the given YAML.
		stop();
		Files.writeString(new File(folder, "plugins/deadend/config.yml").toPath(), yaml);
		// The new server uses the same folder, so player files survive, while online players, bans
		// and first-play times start empty.
		start();
	}

	@Test
	void enablingWritesDefaultsKeepsAnExistingSectionAndDisablingLogs() throws Exception {
		assertTrue(file("config.yml").getBoolean("Variables.hidden"));
		assertTrue(file("config.yml").contains("Variables.onlynight"));
		// Reset before the restart because the disable line is printed during stop inside
		// restartWithConfig, not by a typed line.
		output.reset();
		restartWithConfig("Variables:\n  hidden: false\n");
		assertTrue(output.toString(StandardCharsets.UTF_8).contains("deadendVersion 1.0 has been desummoned."));
		// An existing Variables section is kept as written: hidden stays false and the missing
		// silent key is not added back.
		assertFalse(file("config.yml").getBoolean("Variables.hidden"));
		assertFalse(file("config.yml").contains("Variables.silent"));
	}

	@Test
	void dcHelpAndUnknownWordsShowTheHelpPage() throws Exception {
		// Steve joins without op, so the help page must show for a player with no operator rights.
		type("join Steve 127.0.0.5");
		for (String command : new String[] { "/dc", "/dc help", "/dc nonsense" }) {
			assertTrue(type("chat Steve " + command).contains("-------Deadend Soul Help-------"), command);
		}
		// Typed without a player, dc is dispatched with the console as sender, whose replies carry
		// the [to CONSOLE] prefix.
		assertTrue(type("dc").contains("[to CONSOLE] /d force"));
	}

	@Test
	void dcHiddenDecidesHowRefusalsRead() throws Exception {
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6");
		// This reply comes from the plug-in: its doubled single quotes differ from the server's
		// own unknown-command text, which uses double quotes.
		assertTrue(type("chat Alex /dc hidden").contains("[to Alex] Unknown command. Type ''help'' for help."));
		assertTrue(type("chat Steve /dc hidden").contains("No-permission commands are now visible."));
		// The toggle is saved to config.yml at once.
		assertFalse(file("config.yml").getBoolean("Variables.hidden"));
		// With hidden off, a refused command reads as a dark red permission line (section sign,
		// then 4).
		assertTrue(type("chat Alex /gm").contains("[to Alex] \u00a74You don't have permissions to do this."));
		assertTrue(type("chat Steve /dc hidden").contains("No-permission commands are now concealed."));
		// With hidden back on, a refused command again looks like one the server does not know.
		assertTrue(type("chat Alex /purge Steve").contains("Unknown command. Type ''help'' for help."));
	}

	@Test
	void auraPlaysFlamesOnlyForItsPlayer() throws Exception {
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6");
		assertTrue(type("chat Steve /dc aura").contains("Aura activated"));
		// Each move shows the flames with a chance of 30%: 60 moves miss all with a chance below 1e-9.
		assertTrue(type("move Steve\n".repeat(60).split("\n")).contains("[effect] MOBSPAWNER_FLAMES"));
		// Alex never turned the aura on, so none of his moves plays the effect; split drops the
		// trailing empty string, leaving exactly 60 move lines.
		assertFalse(type("move Alex\n".repeat(60).split("\n")).contains("[effect]"));
		assertTrue(type("chat Steve /dc aura").contains("Aura deactivated"));
		// After deactivation the same 60 moves play nothing.
		assertFalse(type("move Steve\n".repeat(60).split("\n")).contains("[effect]"));
	}

	@Test
	void silentHidesOpsAndGivesOthersTheAquaLine() throws Exception {
		// With silent on by default, an op's join and quit print nothing, while a non-op gets the
		// plug-in's aqua lines instead of the server's yellow ones.
		String shown = type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6", "quit Alex", "quit Steve");
		assertFalse(shown.contains("Steve has logged") || shown.contains("Steve joined") || shown.contains("Steve left"), shown);
		assertTrue(shown.contains("[join] \u00a7bAlex has logged in.") && shown.contains("[quit] \u00a7bAlex has logged out."), shown);
		// Steve quit above, so he rejoins to have an op who can toggle silent.
		type("join Steve 127.0.0.5 op");
		assertTrue(type("chat Steve /dc silent").contains("Players are no longer enabled to join/leave silently"));
		shown = type("join Alex 127.0.0.6", "quit Steve");
		// With silent off, the server's yellow join and quit lines pass through unchanged.
		assertTrue(shown.contains("[join] \u00a7eAlex joined the game") && shown.contains("[quit] \u00a7eSteve left the game"), shown);
	}

	@Test
	void msgTogglesTheInfoLoadedLine() throws Exception {
		// A first join reports the info as loaded into the server, a later one as loaded from it.
		assertTrue(type("join Steve 127.0.0.5 op").contains("Your info was sucessfully loaded into the server."));
		assertTrue(type("quit Steve", "join Steve 127.0.0.5 op").contains("Your info was sucessfully loaded from the server."));
		assertTrue(type("chat Steve /dc msg").contains("Messages on login are now hidden."));
		// Covers a first join (Alex) and a return (Steve); once messages are hidden, neither
		// prints a loaded line.
		assertFalse(type("join Alex 127.0.0.6", "quit Steve", "join Steve 127.0.0.5").contains("sucessfully loaded"));
	}

	@Test
	void allDayAndAllNightSetTheTimeAndTurnOff() throws Exception {
		type("join Steve 127.0.0.5 op", "chat Steve /dc allday");
		// The plug-in's task sets the time through a console command, which the server echoes as a
		// [console command] line, so it is awaited instead of read from type.
		await("[console command] time set 0");
		assertTrue(file("config.yml").getBoolean("Variables.onlyday"));
		// A second allday turns the mode off and saves false.
		assertTrue(type("chat Steve /dc allday").contains("You de-activated the only-day MODE."));
		assertFalse(file("config.yml").getBoolean("Variables.onlyday"));
		type("chat Steve /dc allnight");
		await("[console command] time set 13000");
		assertTrue(file("config.yml").getBoolean("Variables.onlynight"));
		assertTrue(type("chat Steve /dc allnight").contains("You de-activated the only-night MODE."));
		assertFalse(file("config.yml").getBoolean("Variables.onlynight"));
	}

	@Test
	void forceMakesAPlayerChatOrRunACommand() throws Exception {
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6");
		// Text without a leading slash is sent as Alex's chat, which the server broadcasts with
		// his name in angle brackets.
		assertTrue(type("chat Steve /dc force Alex hello there").contains("[broadcast] <Alex> hello there"));
		// Text with a leading slash runs as Alex's command, so the help page goes to Alex, not to
		// Steve.
		assertTrue(type("chat Steve /dc force Alex /dc help").contains("[to Alex] \u00a7b\n-------Deadend Soul Help"));
		// With no text after the name, the plug-in answers with its usage line.
		assertTrue(type("chat Steve /dc force Alex").contains("Usage: /d force <player> (command/chat)"));
		// An offline name gets the failure line.
		assertTrue(type("chat Steve /dc force Bob hi").contains("Forcing has failed. Maybe the player is offline?"));
	}

	@Test
	void ghostHidesFromEveryoneOnlineAndFromLaterArrivals() throws Exception {
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6");
		// Bob joins after Steve vanished, to show that a later arrival is hidden from too.
		String shown = type("chat Steve /ghost", "join Bob 127.0.0.7");
		assertTrue(shown.contains("You are now vanished.") && shown.contains("Alex can no longer see Steve"), shown);
		assertTrue(shown.contains("Bob can no longer see Steve"), shown);
		// A second /ghost shows Steve again to every player, Bob included.
		shown = type("chat Steve /ghost");
		assertTrue(shown.contains("Alex can see Steve again") && shown.contains("Bob can see Steve again"), shown);
		// With a name, the toggle applies to that player instead of the sender.
		shown = type("chat Steve /ghost Alex");
		assertTrue(shown.contains("Alex is now vanished.") && shown.contains("Steve can no longer see Alex"), shown);
		assertTrue(type("chat Steve /ghost Alex").contains("Steve can see Alex again"));
		assertTrue(type("chat Steve /ghost Carl").contains("Cannot find player."));
	}

	@Test
	void ghostStateSavedAtQuitBringsThePlayerBackAsAGhost() throws Exception {
		// Quitting as a ghost writes the state into players/Steve.yml.
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6", "chat Steve /ghost", "quit Steve");
		assertTrue(file("players/Steve.yml").getBoolean("Steve.ghost"));
		String shown = type("join Steve 127.0.0.5 op");
		// Rejoining restores ghost mode and hides Steve again from Alex, who stayed online.
		assertTrue(shown.contains("You joined in ghost-mode.") && shown.contains("Alex can no longer see Steve"), shown);

		// With ghost: false in the config, quitting no longer saves the state, so the rejoin below
		// is a normal one.
		restartWithConfig("Variables:\n  ghost: false\n");
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6", "chat Steve /ghost", "quit Steve");
		assertFalse(file("players/Steve.yml").getBoolean("Steve.ghost"));
		assertFalse(type("join Steve 127.0.0.5 op").contains("ghost-mode"));
	}

	@Test
	void gmSwitchesBetweenCreativeAndSurvival() throws Exception {
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6");
		// A change to the sender's own mode shows as the server's [game mode] line; each call
		// flips the mode.
		assertTrue(type("chat Steve /gm").contains("[game mode] Steve is now in CREATIVE"));
		assertTrue(type("chat Steve /gm").contains("[game mode] Steve is now in SURVIVAL"));
		// For another player, Steve gets a green confirmation naming Alex's new mode.
		assertTrue(type("chat Steve /gm Alex").contains("[to Steve] \u00a7aAlex is now in CREATIVE"));
		assertTrue(type("chat Steve /gm Alex").contains("[to Steve] \u00a7aAlex is now in SURVIVAL"));
		assertTrue(type("chat Steve /gm Bob").contains("Cannot find player."));
	}

	@Test
	void purgeBansAndKicksAndForgivePardons() throws Exception {
		type("join Steve 127.0.0.5 op", "join Alex 127.0.0.6");
		// Purge reports the name and the address it banned, then kicks Alex, whose quit line
		// follows.
		String shown = type("chat Steve /purge Alex");
		assertTrue(shown.contains("Player Alex has been purged from the server.") && shown.contains("IP: 127.0.0.6."), shown);
		assertTrue(shown.contains("[kick] Alex") && shown.contains("Alex has logged out."), shown);
		// The ban flag goes into config.yml under the player's name.
		assertTrue(file("config.yml").getBoolean("Alex.Banned"));
		// A rejoin from a new address is refused by name.
		assertTrue(type("join Alex 127.0.0.8").contains("[refused] Alex"));
		// Another name from Alex's address is refused by IP, so both bans are in place.
		assertTrue(type("join Carl 127.0.0.6").contains("[refused] Carl"));

		shown = type("chat Steve /forgive Alex");
		assertTrue(shown.contains("[console command] pardon Alex") && shown.contains("[console command] pardon-ip 127.0.0.6"), shown);
		assertTrue(shown.contains("Player Alex has been forgiven by Steve"), shown);
		assertFalse(file("config.yml").getBoolean("Alex.Banned"));
		// Alex's player file exists from his first join, so the accepted rejoin reports loaded
		// from.
		assertTrue(type("join Alex 127.0.0.6").contains("Your info was sucessfully loaded from the server."));

		assertTrue(type("chat Steve /purge").contains("Usage: /Purge <player>"));
		assertTrue(type("chat Steve /purge Bob").contains("Cannot find player."));
		assertTrue(type("chat Steve /forgive").contains("Usage: /forgive <player>"));
	}

	@Test
	void conRunsACommandAsTheConsole() throws Exception {
		type("join Steve 127.0.0.5 op");
		// The arguments run as a console command, so say broadcasts with the [CONSOLE] prefix.
		assertTrue(type("chat Steve /con say hi").contains("[broadcast] [CONSOLE] hi"));
		assertTrue(type("chat Steve /con").contains("Usage : /con <command or message"));
	}

	@Test
	void aFirstJoinWritesThePlayersFileAndALaterJoinLeavesIt() throws Exception {
		type("join Alex 127.0.0.6");
		// Kept as a snapshot of the first join, to compare with a fresh read after the second.
		FileConfiguration first = file("players/Alex.yml");
		assertEquals("127.0.0.6", first.getString("Alex.IP"));
		assertTrue(first.contains("Alex.Banned") && first.contains("Alex.First Join") && first.contains("Alex.ghost"));
		type("quit Alex", "join Alex 127.0.0.9");
		assertEquals("127.0.0.6", file("players/Alex.yml").getString("Alex.IP"));
		assertEquals(first.getString("Alex.First Join"), file("players/Alex.yml").getString("Alex.First Join"));
	}
}
