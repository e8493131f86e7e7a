// Stand-in for the Bukkit API's Server and for a Minecraft server itself: it loads one plug-in,
// keeps the players online, the bans, the world time and a console, routes commands by the
// plug-in's plugin.yml, and prints one line for each thing that happens. main reads console
// lines from standard input until stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {
	private final File folder;
	private final PrintStream out;
	private final Logger logger = Logger.getLogger("Minecraft");
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final World world = new World(this, "world");
	private final Map<String, Player> online = new LinkedHashMap<>();
	private final Map<String, Long> firstPlayed = new HashMap<>();
	private final Set<String> bannedNames = new HashSet<>();
	private final Set<String> bannedIps = new HashSet<>();
	private final Map<String, Command> commands = new HashMap<>();
	private final CommandSender console = new CommandSender() {
		@Override
		public String getName() {
			return "CONSOLE";
		}

		@Override
		public void sendMessage(String message) {
			print("[to CONSOLE] " + message);
		}
	};
	private JavaPlugin plugin;

	/** The folder holds plugins/<name>/; out gets every line that the server prints, the log among them. */
	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		Bukkit.server = this;
		logger.setUseParentHandlers(false);
		for (Handler handler : logger.getHandlers()) {
			logger.removeHandler(handler);
		}
		logger.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				print("[" + record.getLevel() + "] " + record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
	}

	/** Starts in the working folder with the plug-in jar given, and runs console lines until stop. */
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), new PrintStream(new FileOutputStream(FileDescriptor.out), true, "UTF-8"));
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			try {
				server.run(line);
			} catch (RuntimeException | IOException e) {
				e.printStackTrace(server.out);
			}
		}
		server.stop();
	}

	/** Reads the plugin.yml of a plug-in jar (or classes folder), creates its main class and enables it. */
	public void load(File jar) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		PluginDescriptionFile description;
		try (InputStream in = loader.findResource("plugin.yml").openStream()) {
			description = new PluginDescriptionFile(in);
		}
		description.getCommands().forEach((name, keys) -> commands.put(name, new Command(name, (String) keys.get("usage"))));
		plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(folder, "plugins" + File.separator + description.getName()));
		plugin.onEnable();
	}

	public synchronized void stop() {
		plugin.onDisable();
		scheduler.cancelTasks(plugin);
	}

	/** One console line: join, chat, move or quit of a player, else a command run as the console. */
	public synchronized void run(String line) throws IOException {
		String[] words = line.trim().split(" +", 3);
		switch (words[0]) {
		case "join":
			String[] rest = words[2].split(" +");
			join(words[1], rest[0], rest.length > 1 && rest[1].equals("op"));
			break;
		case "chat":
			getPlayer(words[1]).chat(words[2]);
			break;
		case "move":
			pluginManager.callEvent(new PlayerMoveEvent(getPlayer(words[1])));
			break;
		case "quit":
			quit(getPlayer(words[1]));
			break;
		default:
			dispatchCommand(console, line);
		}
	}

	/** A banned name or address is refused. */
	private void join(String name, String ip, boolean op) throws IOException {
		if (bannedNames.contains(name) || bannedIps.contains(ip)) {
			print("[refused] " + name + " from " + ip + ": banned");
			return;
		}
		firstPlayed.putIfAbsent(name, System.currentTimeMillis());
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(ip), 25565);
		Player player = new Player(this, name, address, op, firstPlayed.get(name), new Location(world, 0, 64, 0));
		online.put(name.toLowerCase(), player);
		PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
		pluginManager.callEvent(event);
		if (event.getJoinMessage() != null) {
			print("[join] " + event.getJoinMessage());
		}
	}

	/** Disconnects a player; the quit event fires while the player is still online. */
	public void quit(Player player) {
		PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
		pluginManager.callEvent(event);
		online.remove(player.getName().toLowerCase());
		if (event.getQuitMessage() != null) {
			print("[quit] " + event.getQuitMessage());
		}
	}

	/**
	 * Runs a command line as the sender: a command of the plug-in, whose usage is sent back when it
	 * returns false, else one of the server's own commands.
	 */
	public synchronized boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split(" +");
		String[] args = Arrays.copyOfRange(words, 1, words.length);
		if (sender == console) {
			print("[console command] " + commandLine.trim());
		}
		Command command = commands.get(words[0].toLowerCase());
		if (command != null) {
			try {
				if (!plugin.onCommand(sender, command, words[0], args)) {
					sender.sendMessage(command.getUsage());
				}
			} catch (RuntimeException e) {
				sender.sendMessage("An internal error occurred while running the command " + command.getName());
				e.printStackTrace(out);
			}
		} else if (words[0].equals("time") && args.length == 2 && args[0].equals("set")) {
			sender.sendMessage("Set the time to " + Long.parseLong(args[1]));
		} else if (words[0].equals("say")) {
			broadcastMessage("[" + sender.getName() + "] " + String.join(" ", args));
		} else if (words[0].equals("pardon") && args.length == 1) {
			bannedNames.remove(args[0]);
			sender.sendMessage("Pardoned " + args[0]);
		} else if (words[0].equals("pardon-ip") && args.length == 1) {
			bannedIps.remove(args[0]);
			sender.sendMessage("Pardoned IP " + args[0]);
		} else {
			sender.sendMessage("Unknown command. Type \"help\" for help.");
			return false;
		}
		return true;
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public BukkitScheduler getScheduler() {
		return scheduler;
	}

	public Collection<Player> getOnlinePlayers() {
		return new ArrayList<>(online.values());
	}

	public Player getPlayer(String name) {
		return online.get(name.toLowerCase());
	}

	public OfflinePlayer getOfflinePlayer(String name) {
		Player player = getPlayer(name);
		return player != null ? player : () -> name;
	}

	public void broadcastMessage(String message) {
		print("[broadcast] " + message);
	}

	public void banIP(String address) {
		bannedIps.add(address);
	}

	public Set<String> getBannedNames() {
		return bannedNames;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public void print(String line) {
		out.println(line);
	}
}
