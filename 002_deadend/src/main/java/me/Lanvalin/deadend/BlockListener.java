package me.Lanvalin.deadend;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Listener that keeps a reference to the plugin and a per-player timer map.
 */
public class BlockListener implements Listener {
    public deadend plugin;
    /**
     * HashMap is unsynchronized, so use it only from one thread.
     */
    public Map<Player, Integer> timer = new HashMap<Player, Integer>();

    /**
     * The timer map starts empty; only the plugin is set here.
     */
    public BlockListener(final deadend instance) {
        plugin = instance;
    }
}
