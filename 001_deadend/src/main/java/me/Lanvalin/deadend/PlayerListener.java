/*
 * Handles player join, quit and move events for the plugin passed to the constructor, sharing its
 * config and its vanished and aura maps. On join it writes a per-player YAML record under the data
 * folder's players directory the first time, or only reports it on later joins. It then sets the
 * join message, hides vanished players from the newcomer and restores ghost mode from the saved
 * flag. On quit it writes that ghost flag back, and on move it sometimes shows flames around
 * players in the aura map.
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

	public deadend plugin;
	
	public PlayerListener(deadend instance) {
		plugin = instance;
	
	}
	
	
    @EventHandler(priority = EventPriority.NORMAL)
	public void onPlayerJoin(PlayerJoinEvent e) {
		Player player = e.getPlayer();
		String name = e.getPlayer().getName();
		// The file is named after the player, so a renamed account gets a new record; a missing
		// file loads as an empty configuration, which the exists check below relies on.
		File pladata = new File(plugin.getDataFolder() + File.separator + "players" + File.separator + name + ".yml");
		FileConfiguration players = YamlConfiguration.loadConfiguration(pladata);
		
		// Only the first join writes Banned, IP and First Join, so these keep their first-join
		// values on later joins.
		if (!pladata.exists()) {
		
			try {
				
				players.set(name + ".Banned", player.isBanned());
				players.set(name + ".IP", player.getAddress().getAddress().getHostAddress());
				players.set(name + ".First Join", player.getFirstPlayed());
				players.set(name + ".ghost", false);
				// Saving creates the file; an IOException is only printed and the join goes on
				// without a record.
				players.save(pladata);
				
				if (plugin.config.getBoolean("Variables.message") == true) {
					
					player.sendMessage(ChatColor.GREEN + "Your info was sucessfully loaded into the server.");
					
				}
				
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			
		} else {
			if (plugin.config.getBoolean("Variables.message") == true) {
				player.sendMessage(ChatColor.GREEN + "Your info was sucessfully loaded from the server.");
			}
		}
		
		// With the silent option on, holders of dc.silent join with no message and others get the
		// custom one; with it off the server's default message stays.
		if(plugin.config.getBoolean("Variables.silent") == true) {
			if(player.hasPermission("dc.silent")) {
				e.setJoinMessage(null);
			} else {
				e.setJoinMessage(ChatColor.AQUA + player.getName() + " has logged in.");
			}
		}
		
		if(!plugin.vanished.isEmpty()) {
            
            for(Player p : Bukkit.getServer().getOnlinePlayers()) {
                    
                    for(Player list : Bukkit.getOnlinePlayers()) {

                            // Hides each online player present in vanished from the joining
                            // player, so vanished players stay unseen by newcomers.
                            if(plugin.vanished.containsKey(list)) {
                                    
                                    player.hidePlayer(list);
                            }
                    }
            }
    }
		
		// The ghost flag saved at quit decides whether the player rejoins visible. In ghost mode
		// the player is added to vanished, hidden from everyone online and told so.
		if(!players.getBoolean(name + ".ghost")) {
	    	
	    	for(Player ply : Bukkit.getServer().getOnlinePlayers()) {
				
				ply.showPlayer(player);
				plugin.vanished.remove(player);
				}
	    	} else {

				// Only the key matters in vanished; the value stored is always null.
				plugin.vanished.put(player, null);
				for(Player ply : Bukkit.getServer().getOnlinePlayers()) ply.hidePlayer(player);
				
				player.sendMessage(ChatColor.GRAY + "You joined in ghost-mode.");
	    	}    		
				
    }
    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerQuit(PlayerQuitEvent e) {

    	Player p = e.getPlayer();
    	File pladata = new File(plugin.getDataFolder() + File.separator + "players" + File.separator + p.getName() + ".yml");
		FileConfiguration players = YamlConfiguration.loadConfiguration(pladata);
			
		// Same rule as on join: with silent on, dc.silent holders leave with no message.
		if(plugin.config.getBoolean("Variables.silent") == true) {
			if(e.getPlayer().hasPermission("dc.silent")) {
				e.setQuitMessage(null);
			} else {
				e.setQuitMessage(ChatColor.AQUA + e.getPlayer().getName() + " has logged out.");
			}		
		}
		
		// With the ghost option off the flag is always saved false, so nobody rejoins hidden; with
		// it on, the flag records whether the player is in vanished when leaving.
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
    

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerMove(PlayerMoveEvent e) {
    	
    	Player p = e.getPlayer();
    	
        if(plugin.aura.containsKey(p)) {
        	
        	Random num = new Random();
        	int prob = 0;
        	
        	// prob falls in 1 to 100, and 1 to 30 plays the effect, giving a 30 percent chance per
        	// move event: nextInt returning 29 gives 30 and plays it, 30 gives 31 and does not.
        	prob = 1 + num.nextInt(100);
        	
        	if(prob > 0 && prob <= 30) {
        	p.getWorld().playEffect(p.getLocation(), Effect.MOBSPAWNER_FLAMES, 1);
        	}
        }
    }
}
