/*
 * Main plugin class: on enable it registers event listeners, writes default "Variables" settings
 * when that section is absent, and saves the config. onCommand handles commands from players only
 * and dispatches on the typed label: dc with its subcommands, then ghost, gm, purge, forgive and
 * con. State is shared with PlayerListener through the config field and through the vanished and
 * aura maps, both keyed by Player; config toggles are saved to disk as soon as they change. When a
 * permission check fails, most commands reply either with a fake unknown-command line or with a
 * denial, depending on Variables.hidden.
 */
package me.Lanvalin.deadend;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
* deadend plugin for Bukkit
*/
public class deadend extends JavaPlugin implements Listener {
	/**
	 * Built during construction with this plugin as its owner; it may read config only after
	 * onEnable has assigned it.
	 */
	private PlayerListener PlayerListener = new PlayerListener(this);
   	/**
   	 * Writes through the logger named "Minecraft", which is the server's main logger.
   	 */
   	public final Logger logger = Logger.getLogger("Minecraft");
   	/**
   	 * Package-private so PlayerListener can read it as plugin.config; it stays null until onEnable
   	 * runs.
   	 */
   	FileConfiguration config;
   	/**
   	 * Works as a set of ghosts: values are always put as null, and only containsKey is checked.
   	 */
   	public Map<Player, Boolean> vanished = new HashMap<Player, Boolean>();
   	/**
   	 * Players with aura switched on, held only in memory; values are null and only key membership
   	 * is read.
   	 */
   	public Map<Player, Boolean> aura = new HashMap<Player, Boolean>();
   	
    public void onEnable() {
        PluginManager pm = getServer().getPluginManager();
        pm.registerEvents(this, this);

        // Hooks up the join, quit and move handlers.
        pm.registerEvents(PlayerListener, this);
        
        PluginDescriptionFile pdfFile = this.getDescription();

        try {
        	config = this.getConfig();
        	// Defaults are written only when the whole section is absent; a file that has the
        	// section but lacks a key gets no default, and getBoolean then reads that key as
        	// false.
        	if(!(config.contains("Variables"))) {
        		config.set("Variables.hidden", true);
        		config.set("Variables.onlyday", false);
        		config.set("Variables.onlynight", false);
        		config.set("Variables.aura", false);
        		config.set("Variables.message", true);
        		config.set("Variables.silent", true);
        		config.set("Variables.ghost", true);
        		config.set("Variables.login", " has logged in.");
        		config.set("Variables.logout", " has logged out.");
        	}
        		
        	// Writes the current config, defaults included, to config.yml in the data folder.
        	this.saveConfig();
        } catch(Exception e1) {
        	e1.printStackTrace();
        }
        
        
        this.saveConfig();
      
        // Name and "Version" are joined with no space between them.
        logger.info(pdfFile.getName() + "Version " + pdfFile.getVersion() + " has been invoked.");
    }
   
    public void onDisable() {
    	PluginDescriptionFile pdfFile = this.getDescription();
    	logger.info(pdfFile.getName() + "Version " + pdfFile.getVersion() + " has been disabled.");
    }
   
    /**
     * Returns false only for senders that are not players, such as the console; every player path
     * ends with true.
     */
    public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
        if (sender instanceof Player) {
            Player p = (Player) sender;
       
            // Labels are compared without regard to case against the alias the player typed.
            if ((commandLabel.equalsIgnoreCase("dc"))) {
                // No arguments, or exactly "help" (case matters), shows the help text; an unknown
                // subcommand gets no reply.
                if (args.length >= 1 && !(args[0].equals("help"))) {
                	if (args[0].equalsIgnoreCase("hidden")) {
                		hidden(p);
                	}
                	else if (args[0].equalsIgnoreCase("aura")) {
                		aura(p);
                	}  else if (args[0].equalsIgnoreCase("silent")) {
                		silent(p);
                	}  else if (args[0].equalsIgnoreCase("msg")) {
                		msg(p);
                	} else if (args[0].equalsIgnoreCase("force")) {
                		// Goes on when fewer than two arguments were given or the target is
                		// online. Example: "/dc force Steve" has length 2 and reaches the usage
                		// line, while an unknown name gets the error. Without dc.force there is no
                		// reply.
                		if (args.length < 2 || p.getServer().getPlayer(args[1]) != null) {
                			if(p.hasPermission("dc.force")) {
                				if (args.length <=2) {
                					p.sendMessage(ChatColor.RED + "Usage: /dc force <player> (command/chat)");
                				} else {
                					Player t = p.getServer().getPlayer(args[1]);
                					if(t!=null) {
                						String command = "";
                						// Joins args[2] onward with a trailing space: "/dc force
                						// Steve /spawn now" gives "/spawn now ", and chat text
                						// that starts with "/" runs as that player's command.
                						for (int i = 2; i < args.length; i++) {
                        				  command += args[i] + " ";
                        				}
                						t.chat(command);
                						p.sendMessage("You forced " + t.getName() + " to send: " + ChatColor.GOLD + command);
                    					// Returning true from onCommand keeps Bukkit from also
                    					// showing the command's usage text from plugin.yml.
                    					return true;
                					}
                					// Reached only when the second lookup of the target returns
                					// null.
                					p.sendMessage(ChatColor.DARK_RED + "Forcing has failed. Maybe the player is offline?");
                				}
                			}
            			} else {
            			
            				p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player.");
                		}
                		
                	} else if (args[0].equalsIgnoreCase("allday")) {
                		if(p.hasPermission("dc.day")) {
                			if (config.getBoolean("Variables.onlyday")) {
                        		config.set("Variables.onlyday", false);
                        		this.saveConfig();
                        		// cancelTasks stops every task of this plugin. Turning either
                        		// mode on turns the other off, so only the only-day loop runs here.
                        		Bukkit.getScheduler().cancelTasks(this);
                        		p.sendMessage(ChatColor.YELLOW + "You de-activated the only-day MODE.");
                        	} else {
                        	config.set("Variables.onlyday", true);
                        	config.set("Variables.onlynight", false);
                        	this.saveConfig();
                        	Bukkit.getScheduler().cancelTasks(this);
                        	// The period is in ticks, at 20 per second, so 10000 ticks is 500
                        	// seconds. The clock resets to 0 each time, so world time never passes
                        	// 10000 of the 24000-tick day and stays in daylight.
                        	this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
                        	{
                        	   @Override
                        	   public void run()
                        	   {
                        	      Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "time set 0");
                        	   }
                        	}, 0L, 10000);
                        	p.sendMessage(ChatColor.YELLOW + "You activated the only-day MODE.");
                       	}
                		} else {
                			// With hidden on, denied players see a fake unknown-command reply; the
                			// doubled quotes print as two literal apostrophes.
                			if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                			else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
                		}
                	} else if (args[0].equalsIgnoreCase("allnight")) {
                		if(p.hasPermission("dc.night")) {
                			if (config.getBoolean("Variables.onlynight")) {
                				config.set("Variables.onlynight", false);
                				this.saveConfig();
                				Bukkit.getScheduler().cancelTasks(this);
                				p.sendMessage(ChatColor.YELLOW + "You de-activated the only-night MODE.");
                		
                			} else {
                				config.set("Variables.onlynight", true);
                				config.set("Variables.onlyday", false);
                      			this.saveConfig();
                       			Bukkit.getScheduler().cancelTasks(this);
                       			// Resets to 13000 every 8000 ticks, so world time stays between
                       			// 13000 and 21000, which is night.
                       			this.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
                       			{
                       				@Override
                       				public void run() {
                       					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "time set 13000");
                       				}
                       			}, 0L, 8000 );
                       			p.sendMessage(ChatColor.YELLOW + "You activated the only-night MODE.");
                   			}
                		} else {
                			if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                			else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
                		}
                	}
           		} else {
                	// Shown to anyone, with or without the listed permissions.
                	p.sendMessage(ChatColor.AQUA
                				+ "\n<>=====Deadend Core=====<>\n"
                				+ "\n"
			            		+ ChatColor.GREEN + "/dc force <Player> <Chat/command> => Force a player player to say/execute the chat/command.\n"
                				+ "/dc allday => Will activate the ONLY-DAY Mode.\n"
                				+ "/dc allnight => Will activate the ONLY-NIGHT Mode.\n"
                				+ "/dc aura => Will activate the Aura for the caster.\n"
                				+ "/dc msg => Toggle the message about the info being loaded.\n"
                				+ "/gm <Player> => Toggle Gamemode (Player is optional)\n"
                				+ "/purge <Player> => Bans a player's IP and Account and kick him out\n"
                				+ "/forgive <Player> => Forgive a player's IP and Account\n"
                				+ "/ghost => Hide yourself from other players\n");
                	
                	
           		}
       		
             } else if (commandLabel.equalsIgnoreCase("ghost")) {
            	 // Bare /ghost toggles the sender and /ghost <name> toggles the target, using the
            	 // same vanished map that the quit handler saves and the join handler restores.
            	 if (p.hasPermission("dc.ghost")) {
            		 if(args.length < 1) {
            			 if(!vanished.containsKey(p)) {
             				vanished.put(p, null);
             				p.sendMessage(ChatColor.GOLD + "You are now a ghost.");
             				for (Player ply : Bukkit.getServer().getOnlinePlayers()) {
                 	    		ply.hidePlayer(p);
                 	    		vanished.put(p, null);
                	    	}
             			} else {
    	        			vanished.remove(p);
    	        			p.sendMessage(ChatColor.GOLD + "You are no longer a ghost.");
    	        			for (Player ply : Bukkit.getServer().getOnlinePlayers()) {
    	        				ply.showPlayer(p);
    	        				vanished.remove(p);
    	            	    }
             			}
            		 } else {
            			 // Bukkit's getPlayer can match a partial name, so the toggled player may
            			 // not be the exact name typed.
            			 if (p.getServer().getPlayer(args[0]) != null) {
	            			Player t = p.getServer().getPlayer(args[0]);
	            			if(!vanished.containsKey(t)) {
	                				vanished.put(t, null);
	                				p.sendMessage(ChatColor.GOLD + t.getName() + " is now a ghost.");
	                				for (Player ply : Bukkit.getServer().getOnlinePlayers()) {
	                    	    		ply.hidePlayer(t);
	                    	    		vanished.put(t, null);
	                   	    	}
	                	    } else {
 	        					vanished.remove(t);
 	        					p.sendMessage(ChatColor.GOLD + t.getName() + " is no longer a ghost.");
 	        					for (Player ply : Bukkit.getServer().getOnlinePlayers()) {
 	        						ply.showPlayer(t);
 	        						vanished.remove(t);
 	            	    		}
 	        				}
            			 } else {	
            				 p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player.");
            			 }
            		 }
            	 } else {
            		if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                    else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
                 }
            }else if (commandLabel.equalsIgnoreCase("gm")) {
    			if (p.hasPermission("dc.gm")) {
    				if(args.length < 1) {
    						// Any mode other than creative, adventure included, is switched to
    						// creative.
    						if(p.getGameMode() == GameMode.CREATIVE)
    							p.setGameMode(GameMode.SURVIVAL);
    						else
    							p.setGameMode(GameMode.CREATIVE);
    					} else if (p.getServer().getPlayer(args[0]) == null) {
    						p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player.");
    					} else {
    						Player t = p.getServer().getPlayer(args[0]);
    						if(p.getServer().getPlayer(args[0]).getGameMode() == GameMode.CREATIVE) {
    							t.setGameMode(GameMode.SURVIVAL);
    							// Prints the GameMode enum name, e.g. "Steve is now in SURVIVAL".
    							p.sendMessage(ChatColor.GREEN + t.getName() + " is now in " + t.getGameMode());
    						} else {
	    						p.getServer().getPlayer(args[0]).setGameMode(GameMode.CREATIVE);
	    						p.sendMessage(ChatColor.GREEN+t.getName() + " is now in " + t.getGameMode());
    						}
    					}
    				} else {
    					if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                        else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
                     }	
             } else if (commandLabel.equalsIgnoreCase("purge")) {
            	if(p.hasPermission("dc.purge")) {
                	// Bans both the IP and the account, then kicks. The Banned flag and the IP go into
                	// the main plugin config under "<name>.Banned" and "<name>.IP", not the per-player file.
                	if (args.length >= 1 && !(args[0].equals("help"))) {
                		// The target must be online, because the IP is read from the live
                		// connection.
                		Player t = p.getServer().getPlayer(args[0]);
                		if (t == null) {p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player."); return true;}
                		// The address is read before the kick, while the connection still exists.
                		String ip = t.getAddress().getAddress().getHostAddress();
                		p.getServer().broadcastMessage(ChatColor.DARK_RED+"Player "+t.getName()+" has been purged from the server.");
                		this.getServer().banIP(ip);
                		t.setBanned(true);
                		t.kickPlayer(ChatColor.DARK_RED+"Purged by an admin");
                		this.getConfig().set(t.getName()+".Banned", true);
                		this.getConfig().set(t.getName()+".IP", ip);
                		this.saveConfig();
                		
                	} else {
                		p.sendMessage(ChatColor.RED+"Usage: /Purge <player>");
                	}
                		
                } else {
                		if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                        else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
                }
		
             } else if (commandLabel.equalsIgnoreCase("forgive")) {
                if(p.hasPermission("dc.forgive")) {
                	if (args.length >= 1 && !(args[0].equals("help"))) {
                		if (args.length >= 1) {
                			// getOfflinePlayer returns an object even for names the server has
                			// never seen, so forgive still runs for an unknown name.
                			OfflinePlayer t = p.getServer().getOfflinePlayer(args[0]);
                            
                		
                			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pardon "+t.getName());
                			// Uses the IP that purge stored in the main config; for a player who
                			// was never purged, getString returns null and the text sent is
                			// "pardon-ip null".
                			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pardon-ip "+this.getConfig().getString(t.getName()+".IP"));
                			this.getConfig().set(t.getName()+".Banned", false);
                			this.saveConfig();
                			p.getServer().broadcastMessage(ChatColor.AQUA+"Player "+t.getName()+" has been forgiven by "+p.getName());
                		} 
                	
                	} else {
                		p.sendMessage(ChatColor.RED+"Usage: /forgive <player>");
                	}
                			
                } else {
                	if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                    else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
                }
                
             } else if (commandLabel.equalsIgnoreCase("con") && p.hasPermission("dc.con")) {
                    if (p.hasPermission("dc.con")) {
                            if (args.length == 0) {
                                p.sendMessage(ChatColor.RED + "Usage : /con <command or message(Use /con say [Message] to send a message)>");
                            } else if (args.length > 0) {
                            	String command = "";
                    			// Joins every argument with a trailing space and runs the result
                    			// as the console: "/con say hi" sends "say hi ".
                    			for (int i = 0; i < args.length; i++) {
                    				command += args[i]+" ";
                    			}
                    			Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
                    			return true;
                            }
                    }
            } 
            return true;
        }
        return false;
    }

	/**
	 * Switches whether denied commands pretend not to exist; every permission failure in this
	 * class reads this flag.
	 */
	public void hidden(Player p) {
		if(p.hasPermission("dc.conceal")) {
        		if (config.getBoolean("Variables.hidden")) {
        			config.set("Variables.hidden", false);
        			this.saveConfig();
        			p.sendMessage("No-permission commands are now visible.");
        		} else {
             		config.set("Variables.hidden", true);
             		this.saveConfig();
             		p.sendMessage("No-permission commands are now concealed.");
             	}
        } else {
                	if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                    else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
        }   
	}
	
	/**
	 * Toggles the sender's aura, held only in memory; the move handler plays the flames for
	 * players in this map.
	 */
	public void aura(Player p) {
		if(p.hasPermission("dc.aura")) {
       		if (aura.containsKey(p)) {
       			aura.remove(p);
       			p.sendMessage(ChatColor.GOLD+"Aura deactivated");
       		} else {
       			aura.put(p, null);
       			p.sendMessage(ChatColor.GOLD+"Aura activated");
       		}
        } else {
        		if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
        }  
		
	}
	
	/**
	 * Saves the silent flag that the join and quit handlers read on each event, together with the
	 * dc.silent permission.
	 */
	public void silent(Player p) {
		if(p.hasPermission("dc.silent")) {
    		if (config.getBoolean("Variables.silent")) {
    			config.set("Variables.silent", false);
    			this.saveConfig();
    			p.sendMessage("Players are no longer enabled to join/leave silently");
    		} else {
        		config.set("Variables.silent", true);
        		this.saveConfig();
        		p.sendMessage("Players are enabled to join/leave silently.");
        	}
		} else {
				if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
				else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
		}  
	}
	
	/**
	 * Switches the "info loaded" message that the join handler sends, and saves the change at
	 * once.
	 */
	public void msg(Player p) {
		if(p.hasPermission("dc.message")) {
    		if (config.getBoolean("Variables.message")) {
    			config.set("Variables.message", false);
    			this.saveConfig();
    			p.sendMessage("Messages on login are now hidden.");
    		} else {
        		config.set("Variables.message", true);
        		this.saveConfig();
        		p.sendMessage("Messages on login are now visible.");
        	}
    	} else {
    			if (config.getBoolean("Variables.hidden")) {p.sendMessage("Unknown command. Type ''help'' for help.");}
                else {p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");}
    	}
	}
}
