// Stand-in for the Bukkit API: a connected player. An op holds every permission, others none.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

public class Player implements OfflinePlayer, CommandSender {
	private final Server server;
	private final String name;
	private final InetSocketAddress address;
	private final boolean op;
	private final long firstPlayed;
	private final Location location;
	/** The players this one can't see. */
	private final Set<Player> hidden = new HashSet<>();
	private GameMode gameMode = GameMode.SURVIVAL;

	public Player(Server server, String name, InetSocketAddress address, boolean op, long firstPlayed, Location location) {
		this.server = server;
		this.name = name;
		this.address = address;
		this.op = op;
		this.firstPlayed = firstPlayed;
		this.location = location;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void sendMessage(String message) {
		server.print("[to " + name + "] " + message);
	}

	public boolean hasPermission(String permission) {
		return op;
	}

	/** Text that starts with / runs as this player's command; other text is chat. */
	public void chat(String message) {
		// Bukkit fires chat or command-preprocess events before this step; this stub dispatches or
		// broadcasts directly without them.
		if (message.startsWith("/")) {
			server.dispatchCommand(this, message.substring(1));
		} else {
			server.broadcastMessage("<" + name + "> " + message);
		}
	}

	public Server getServer() {
		return server;
	}

	public InetSocketAddress getAddress() {
		return address;
	}

	public GameMode getGameMode() {
		return gameMode;
	}

	public void setGameMode(GameMode mode) {
		// Unlike Bukkit, no game-mode change event fires here, so no handler can cancel or see the
		// change.
		gameMode = mode;
		server.print("[game mode] " + name + " is now in " + mode);
	}

	public void hidePlayer(Player player) {
		if (player != this && hidden.add(player)) {
			server.print("[sight] " + name + " can no longer see " + player.getName());
		}
	}

	public void showPlayer(Player player) {
		if (hidden.remove(player)) {
			server.print("[sight] " + name + " can see " + player.getName() + " again");
		}
	}

	public boolean isBanned() {
		return server.getBannedNames().contains(name);
	}

	public void setBanned(boolean banned) {
		if (banned) {
			server.getBannedNames().add(name);
		} else {
			server.getBannedNames().remove(name);
		}
	}

	/** Disconnects the player, so the quit event fires. */
	public void kickPlayer(String message) {
		server.print("[kick] " + name + ": " + message);
		server.quit(this);
	}

	public long getFirstPlayed() {
		return firstPlayed;
	}

	public World getWorld() {
		return location.getWorld();
	}

	public Location getLocation() {
		// Bukkit returns a fresh copy on each call; this stub returns the one shared Location,
		// which never changes as the player moves.
		return location;
	}
}
