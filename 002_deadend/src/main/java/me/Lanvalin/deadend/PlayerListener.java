/*
 * Keeps one YAML file per player, named after the player, in a "players" folder under the plugin's
 * data folder, and applies the plugin's shared state when players join, quit and move. On join it
 * creates that file if it is missing, sets the join message from the silent settings, hides
 * vanished players from the newcomer and restores ghost mode from the saved flag. On quit it
 * writes the ghost flag from membership in the plugin's vanished map. On move it plays flames
 * around players in the aura map. Config reads go through plugin.config, which the plugin assigns
 * in onEnable.
 */
package me.Lanvalin.deadend;

import java.io.File;
import java.io.IOException;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Effect;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {
	/**
	 * Plugin that owns the config and the vanished and aura maps this listener reads and changes.
	 */
	public deadend plugin;
		
	public PlayerListener(deadend instance) {
        plugin = instance;
    }
	
    @EventHandler ( priority = EventPriority.NORMAL )
	public void onPlayerJoin (
			PlayerJoinEvent e
	) {
	    Player player = e.getPlayer();
	    String name = e.getPlayer().getName();
	    // Path is built from the player's name, e.g. <dataFolder>/players/Steve.yml, so a name
	    // change leads to a fresh file.
	    File pladata = new File(plugin.getDataFolder() + File.separator + "players" + File.separator + name + ".yml");
	    // Yields an empty configuration when the file does not exist yet, so the exists check
	    // below decides whether the file is seeded.
	    FileConfiguration players = YamlConfiguration.loadConfiguration(pladata);
	    if(!pladata.exists()) {
	    	try {
			// Keys are prefixed with the player's name even inside their own file, e.g.
			// "Steve.Banned"; "First Join" holds getFirstPlayed in milliseconds since the epoch.
			players.set(name + ".Banned", player.isBanned());
		    players.set(name + ".IP", player.getAddress().getAddress().getHostAddress());
		    players.set(name + ".First Join", player.getFirstPlayed());
		    players.set(name + ".ghost", false);
		    players.save(pladata);
		    // Sent only when the save above succeeded; if the save throws, the catch skips this
		    // message.
		    if(plugin.config.getBoolean("Variables.message")) {player.sendMessage(ChatColor.GREEN+"Your info was sucessfully loaded into the server.");}
	    	} catch (IOException e1) {
	    	e1.printStackTrace();
	    	}
	    } else if(plugin.config.getBoolean("Variables.message"))
	    	player.sendMessage(ChatColor.GREEN+"Your info was sucessfully loaded from the server.");
	    // With silent off, the join message is left as the server set it.
	    if(plugin.config.getBoolean("Variables.silent")) {
	    	if(player.hasPermission("dc.silent")) {
	    		e.setJoinMessage(null);
	    	} else {
	   			// The configured suffix is appended to the name, e.g. "Steve" + " has logged in.".
	   			e.setJoinMessage(ChatColor.AQUA + player.getName() + plugin.config.getString("Variables.login"));
	    	}
	    }
	    // Hides every online player who is in the vanished map from the player who just joined.
	    if(!plugin.vanished.isEmpty()) {
	    	for (Player p : Bukkit.getServer().getOnlinePlayers()) {
	        	for (Player plist: Bukkit.getOnlinePlayers()) {
	        		if(plugin.vanished.containsKey(plist)) {
	        			player.hidePlayer(plist);
	        		}
	        	}
	        }
	    }
	    // A missing key reads as false, so a newly created file shows the player to everyone and
	    // clears any stale vanished entry.
	    if(!players.getBoolean(name + ".ghost")) {
	    	for (Player ply : Bukkit.getServer().getOnlinePlayers()) {
	    		ply.showPlayer(player);
	    		plugin.vanished.remove(player);
	    	}
	    } else {
	    	// Going into vanished means the quit handler saves the flag as true again. The ghost is
	    	// hidden from everyone online, as /ghost does.
	    	plugin.vanished.put(player, null);
	    	for (Player ply : Bukkit.getServer().getOnlinePlayers()) ply.hidePlayer(player);
	    	player.sendMessage(ChatColor.GRAY+"You joined in ghost-mode.");
	    }
	}
	
	@EventHandler ( priority = EventPriority.NORMAL )
	public void onPlayerQuit (
			PlayerQuitEvent e
	) {
		Player p = e.getPlayer();
		File pladata = new File(plugin.getDataFolder() + File.separator + "players" + File.separator + p.getName() + ".yml");
		FileConfiguration players = YamlConfiguration.loadConfiguration(pladata);
		if(plugin.config.getBoolean("Variables.silent")) {
	    	if (e.getPlayer().hasPermission("dc.silent")) {
	    		e.setQuitMessage(null);
	    	} else {
	    		e.setQuitMessage(ChatColor.AQUA + p.getName() + plugin.config.getString("Variables.logout"));
	    	}
	    }
		// With Variables.ghost off the flag is always saved as false, so ghost mode does not
		// survive a reconnect.
		if(plugin.config.getBoolean("Variables.ghost")) {
			if(plugin.vanished.containsKey(p)) {
				players.set(p.getName() + ".ghost", true);
				try {
					players.save(pladata);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			} else {
				players.set(p.getName() + ".ghost", false);
				try {
					players.save(pladata);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} else {
			players.set(p.getName() + ".ghost", false);
			try {
				players.save(pladata);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}
	
	@EventHandler ( priority = EventPriority.NORMAL )
	public void onPlayerMove (
			PlayerMoveEvent e
	) {
		Player p = e.getPlayer();
		// Only key membership matters; values are stored as null.
		if(plugin.aura.containsKey(p)){
			Random num = new Random();
			int prob = 0;
			// prob is 1 to 100 and 30 of those values pass, so about 30% of move events show
			// flames: nextInt returning 29 gives 30 and plays the effect, while 30 gives 31 and
			// does not.
			prob = 1+num.nextInt(100);
			if (prob > 0 && prob <= 30) {
				p.getWorld().playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);
			}
		}
	}
}
