/*
 * Plugin entry point that registers a PlayerListener, fills in default options and runs the admin
 * commands. On enable it writes the Variables defaults into the config if that section is absent
 * and saves it. onCommand toggles those options, vanishes players, switches game modes, bans and
 * pardons players, makes a player chat and runs console commands. The vanished and aura maps are
 * shared with PlayerListener and used as sets of online players, and the hidden option decides
 * whether a denied player sees a fake unknown-command reply instead of a permission error.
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

public class deadend extends JavaPlugin implements Listener {
		
	/**
	 * Built during field initialisation with this; it reads config only inside event handlers,
	 * which run after onEnable has set config.
	 */
	private PlayerListener PlayerListener = new PlayerListener(this);
	public final Logger logger = Logger.getLogger("Minecraft");
	public static deadend plugin;
	/**
	 * Stays null until onEnable assigns it, and both classes read it directly.
	 */
	FileConfiguration config;
	/**
	 * Keyed by Player objects; every put in this code stores null, so membership is checked with
	 * containsKey.
	 */
	public Map<Player, Boolean> vanished = new HashMap<Player, Boolean>();
	public Map<Player, Boolean> aura = new HashMap<Player, Boolean>();

	public void onEnable() {
		PluginManager pm = this.getServer().getPluginManager();
		pm.registerEvents(this, this);
		pm.registerEvents(PlayerListener, this);
		PluginDescriptionFile pdfFile = this.getDescription();
		
		try {

		      config = this.getConfig();
		      // Defaults are written only when the whole Variables section is absent; a missing
		      // single key is not filled, and getBoolean then returns false for it.
		      if (!config.contains("Variables")) {
		        config.set("Variables.hidden", true);
		        config.set("Variables.onlyday", false);
		        config.set("Variables.onlynight", false);
		        config.set("Variables.aura", false);
		        config.set("Variables.message", true);
		        config.set("Variables.silent", true);
		        config.set("Variables.ghost", true);
		      }
		      // Saving writes the defaults to disk so they can be edited between restarts.
		      saveConfig();
		      
		    }catch (Exception e1) {
			
			e1.printStackTrace();
		}
		
		this.saveConfig();
		
		
		
		logger.info(pdfFile.getName() + "Version " + pdfFile.getVersion() + " has been invoked.");
	}

	public void onDisable() {
		PluginDescriptionFile pdfFile = this.getDescription();
		logger.info(pdfFile.getName() + "Version " + pdfFile.getVersion() + " has been desummoned.");
	}

	/**
	 * Commands are chosen by label: dc, ghost, gm, purge, forgive and con. A sender that is not a
	 * player, such as the console, gets the usage; any other is cast to Player before any branch runs.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String commandLabel, String[] args) {
		if (!(sender instanceof Player)) return false;
		Player p = (Player)sender;
		// The dc subcommand is chosen by args[0]; no arguments or a case-sensitive help shows the
		// help page.
		if(commandLabel.equalsIgnoreCase("dc")) {
			if(args.length < 1 || args[0].equals("help")) {
				p.sendMessage(ChatColor.AQUA
						+ "\n"
						+ "-------Deadend Soul Help-------\n"
						+ "\n"
						+ ChatColor.GREEN
						+ "/d or /d help => Shows this page\n"
						+ "/dc force <Player> <Chat/command> => Force a player player to say/execute the chat/command.\n"
						+ "/dc allday => Will activate the ONLY-DAY Mode.\n"
						+ "/dc allnight => Will activate the ONLY-NIGHT Mode.\n"
						+ "/dc aura => Will activate the Aura for the caster.\n"
						+ "/dc msg => Toggle the message about the info being loaded.\n"
						+ "/gm <Player> => Toggle Gamemode (Player is optional)\n"
						+ "/purge <Player> => Bans a player's IP and Account and kick him out\n"
						+ "/forgive <Player> => Forgive a player's IP and Account\n"
						+ "/ghost => Hide yourself from other players\n");
			} else if(args[0].equalsIgnoreCase("hidden")) {
				// Each toggle flips its flag and saves at once, so the new value survives a
				// restart.
				if (p.hasPermission("dc.conceal")) {
					if(config.getBoolean("Variables.hidden") == true) {
						config.set("Variables.hidden", false);
					    this.saveConfig();
					    p.sendMessage("No-permission commands are now visible.");
					} else {
						config.set("Variables.hidden", true);
					    this.saveConfig();
					    p.sendMessage("No-permission commands are now concealed.");
					}		
				} else {
					// With hidden on, players lacking permission get a reply that looks like an
					// unknown command instead of a permission error.
					if (config.getBoolean("Variables.hidden")) {
						p.sendMessage("Unknown command. Type ''help'' for help.");
					} else {
						p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
					}
				}	
			} else if(args[0].equalsIgnoreCase("aura")) {
				if (p.hasPermission("dc.aura")) {
					if (aura.containsKey(p)) {
						aura.remove(p);
						p.sendMessage(ChatColor.GOLD + "Aura deactivated");
					} else {
						// The aura is kept only in the map and not in config, so it lasts only
						// while the server keeps this map in memory.
						aura.put(p, null);
						p.sendMessage(ChatColor.GOLD + "Aura activated");
					}	
				} else {
					if (config.getBoolean("Variables.hidden")) {
						p.sendMessage("Unknown command. Type ''help'' for help.");
					} else {
						p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
					}
				}
			} else if(args[0].equalsIgnoreCase("silent")) {
				if (p.hasPermission("dc.silent")) {
					if(config.getBoolean("Variables.silent") == true) {
						config.set("Variables.silent", false);
					    this.saveConfig();
					    p.sendMessage("Players are no longer enabled to join/leave silently");
					} else {
						config.set("Variables.silent", true);
					    this.saveConfig();
					    p.sendMessage("Players are enabled to join/leave silently.");
					}		
				} else {
					if (config.getBoolean("Variables.hidden")) {
						p.sendMessage("Unknown command. Type ''help'' for help.");
					} else {
						p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
					}
				}	
			} else if(args[0].equalsIgnoreCase("msg")) {
				if (p.hasPermission("dc.message")) {
					if(config.getBoolean("Variables.message") == true) {
						config.set("Variables.message", false);
					    this.saveConfig();
					    p.sendMessage("Messages on login are now hidden.");
					} else {
						config.set("Variables.message", true);
					    this.saveConfig();
					    p.sendMessage("Messages on login are now visible.");
					}		
				} else {
					if (config.getBoolean("Variables.hidden")) {
						p.sendMessage("Unknown command. Type ''help'' for help.");
					} else {
						p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
					}
				}
			} else if(args[0].equalsIgnoreCase("allday")) {
				if (p.hasPermission("dc.day")) {
					if(config.getBoolean("Variables.onlyday") == true) {
						config.set("Variables.onlyday", false);
					    this.saveConfig();
					    // cancelTasks stops every task of this plugin. Turning either mode on turns
					    // the other off, so only the day task runs here.
					    Bukkit.getScheduler().cancelTasks(this);
						p.sendMessage(ChatColor.YELLOW + "You de-activated the only-day MODE.");
					} else {
						config.set("Variables.onlyday", true);
					    config.set("Variables.onlynight", false);
					    this.saveConfig();
					    Bukkit.getScheduler().cancelTasks(this);
						// Runs at once and then every 10000 ticks, at most 20 per second about
						// every 500 seconds, resetting the time each run.
						getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
							public void run() {
								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "time set 0");
							}
						}, 0L, 10000L);
						p.sendMessage(ChatColor.YELLOW + "You activated the only-day MODE.");
					}		
				} else {
					if (config.getBoolean("Variables.hidden")) {
						p.sendMessage("Unknown command. Type ''help'' for help.");
					} else {
						p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
					}
				}
			} else if (args[0].equalsIgnoreCase("force")) {
				if (p.hasPermission("dc.force")) {
					// Needs the word force, a player name and at least one word of text: /dc force
					// Steve gives only two arguments and gets the usage.
					if (args.length <= 2) {
						p.sendMessage(ChatColor.RED + "Usage: /d force <player> (command/chat)");
					} else {
						Player t = p.getServer().getPlayer(args[1]);
						if(t != null) {
							String command = "";
							// Joins args from index 2 with a trailing space: /dc force Steve hello
							// there sends "hello there ", and text starting with a slash runs as
							// that player's command.
							for(int i = 2; i < args.length; i++){
								command = command + args[i] + " ";
							}
							
							t.chat(command);
							p.sendMessage("You forced " + t.getName() + " to send: " + ChatColor.GOLD + command);
						} else {
							p.sendMessage(ChatColor.DARK_RED + "Forcing has failed. Maybe the player is offline?");
						}
					}
				}
				
		
			} else if(args[0].equalsIgnoreCase("allnight")) {
				if (p.hasPermission("dc.night")) {
					if(config.getBoolean("Variables.onlynight") == true) {
						config.set("Variables.onlynight", false);
					    this.saveConfig();
					    Bukkit.getScheduler().cancelTasks(this);
						p.sendMessage(ChatColor.YELLOW + "You de-activated the only-night MODE.");
					} else {
						config.set("Variables.onlynight", true);
						config.set("Variables.onlyday", false);
					    this.saveConfig();
					    Bukkit.getScheduler().cancelTasks(this);
						getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable() {
							public void run() {
								Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "time set 13000");
							}
						}, 0L, 10000L);
						p.sendMessage(ChatColor.YELLOW + "You activated the only-night MODE.");
					}		
				} else {
					if (config.getBoolean("Variables.hidden")) {
						p.sendMessage("Unknown command. Type ''help'' for help.");
					} else {
						p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
					}
				}
			}  else {
				
				// An unknown subcommand makes the player chat /dc, which runs this command again
				// with no arguments and shows the help.
				p.chat("/dc");
			}	
		} else if (commandLabel.equalsIgnoreCase("ghost")) {
			if(p.hasPermission("dc.ghost")) {
				// With no arguments the sender toggles their own vanish; with a name, getPlayer
				// matches an online player by that name and that player is toggled instead.
				if(args.length < 1) {
	            if(!vanished.containsKey(p)) {
	                    
	                    vanished.put(p, null);
	                    p.sendMessage(ChatColor.GOLD + "You are now vanished.");
	                    
	                    for(Player ply : Bukkit.getServer().getOnlinePlayers()) {
	                            
	                            ply.hidePlayer(p);
	                            vanished.put(p, null);
	                    }
	            } else {
	                    
	                    vanished.remove(p);
	                    p.sendMessage(ChatColor.GOLD + "You are no longer vanished.");
	                    
	                    for(Player ply : Bukkit.getServer().getOnlinePlayers()) {
	                            
	                            ply.showPlayer(p);
	                            vanished.remove(p);
	                    }
	            }
			} else if (p.getServer().getPlayer(args[0]) == null) {
				p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player.");
			} else {
				Player t = p.getServer().getPlayer(args[0]);
				if(!vanished.containsKey(t)) {
					vanished.put(t, null);
					p.sendMessage(ChatColor.GOLD + t.getName() + " is now vanished.");
					for(Player ply : Bukkit.getServer().getOnlinePlayers()) ply.hidePlayer(t);
				} else {
					vanished.remove(t);
					p.sendMessage(ChatColor.GOLD + t.getName() + " is no longer vanished.");
					for(Player ply : Bukkit.getServer().getOnlinePlayers()) ply.showPlayer(t);
				}
			}
			} else {
				if (config.getBoolean("Variables.hidden")) {
					p.sendMessage("Unknown command. Type ''help'' for help.");
				} else {
					p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
				}
			}
		} else if(commandLabel.equalsIgnoreCase("gm")) {
			if (p.hasPermission("dc.gm")) {
				// Any mode other than creative, not only survival, is switched to creative;
				// creative goes to survival.
				if(args.length < 1) {
					
					if (p.getGameMode() == GameMode.CREATIVE) {
						   p.setGameMode(GameMode.SURVIVAL);					
					} else p.setGameMode(GameMode.CREATIVE);
				} else if (p.getServer().getPlayer(args[0]) == null) {
					p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player.");
				} else {
					Player t = p.getServer().getPlayer(args[0]);
					
					// The target is looked up by name again, and these calls return the same
					// player t holds.
					if (p.getServer().getPlayer(args[0]).getGameMode() == GameMode.CREATIVE) {
						   t.setGameMode(GameMode.SURVIVAL);	
						   p.sendMessage(ChatColor.GREEN + t.getName() + " is now in " + t.getGameMode());
					} else {
					p.getServer().getPlayer(args[0]).setGameMode(GameMode.CREATIVE);
					p.sendMessage(ChatColor.GREEN + t.getName() + " is now in " + t.getGameMode());
					}
				}
			} else {
				if (config.getBoolean("Variables.hidden")) {
					p.sendMessage("Unknown command. Type ''help'' for help.");
				} else {
					p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
				}
			}
		}
		// These later commands are separate if blocks, but each label matches just one of them.
		if(commandLabel.equalsIgnoreCase("purge")) {
			if(p.hasPermission("dc.purge")) {
			if (args.length < 1 || args[0].equals("help")) {
				p.sendMessage(ChatColor.RED + "Usage: /Purge <player>");
			} else if (p.getServer().getPlayer(args[0]) == null) {
				p.sendMessage(ChatColor.DARK_RED + "Error: " + ChatColor.RED + "Cannot find player.");
			} else {
				Player t = p.getServer().getPlayer(args[0]);
				// The IP comes from the live connection, so it is read before the kick.
				String ip = t.getAddress().getAddress().getHostAddress();
				p.getServer().broadcastMessage(ChatColor.DARK_RED + "Player " + t.getName() + " has been purged from the server.");
				p.getServer().broadcastMessage(ChatColor.AQUA + "IP: " + ip + ".");
				// Bans both the IP and the account, then kicks the player with a message.
				this.getServer().banIP(ip);
				t.setBanned(true);
				t.kickPlayer(ChatColor.DARK_RED + "Purged by an admin");
			    // The Banned flag and the banned IP, which /forgive pardons, go into the plugin's main
			    // config under the player's name, not into the players/ file.
			    this.getConfig().set(t.getName() + ".Banned", true);
			    this.getConfig().set(t.getName() + ".IP", ip);
				    this.saveConfig();
			}
			}  else {
				if (config.getBoolean("Variables.hidden")) {
					p.sendMessage("Unknown command. Type ''help'' for help.");
				} else {
					p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
				}
			}
		}
		if(commandLabel.equalsIgnoreCase("forgive")) {
			if(p.hasPermission("dc.forgive")) {
				if (args.length < 1 || args[0].equals("help")) {
					p.sendMessage(ChatColor.RED + "Usage: /forgive <player>");
				} else {
					if(args.length >= 1) {
						// getOfflinePlayer also works for a player who is not online, as a purged
						// player usually is not.
						OfflinePlayer t = p.getServer().getOfflinePlayer(args[0]);
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pardon " + t.getName());
						// Uses the IP stored by /purge; for a name never purged getString returns
						// null and the command sent is pardon-ip null.
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "pardon-ip " + this.getConfig().getString(t.getName() + ".IP"));
						this.getConfig().set(t.getName() + ".Banned", false);
						this.saveConfig();
						p.getServer().broadcastMessage(ChatColor.AQUA + "Player " + t.getName() + " has been forgiven by " + p.getName());
					}
					}
			}  else {
				if (config.getBoolean("Variables.hidden")) {
					p.sendMessage("Unknown command. Type ''help'' for help.");
				} else {
					p.sendMessage(ChatColor.DARK_RED + "You don't have permissions to do this.");
				}
			}
		}
		// Permission is checked in the condition. Players without dc.con fall through to the end
		// and get no reply.
		if((commandLabel.equalsIgnoreCase("con")) && (p.hasPermission("dc.con"))) {
			if (p.hasPermission("dc.con")) {
				if (args.length == 0) {
					p.sendMessage(ChatColor.RED + "Usage : /con <command or message(Use /con say [Message] to send a message)>");
				} else {
					if (args.length > 0) {
						String command = "";
						// Joins every argument with a trailing space and runs it as the console:
						// /con say hi dispatches "say hi ".
						for(int i = 0; i < args.length; i++){
							command = command + args[i] + " ";
						}
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command);
					}
				}
			}
			return true;
		}
		// A player sender always gets true, so Bukkit never prints the usage for player-sent
		// commands.
		return true;	
	}
}
