// Stand-in for the Bukkit API: runs plug-ins' repeating tasks in turn with the server's console lines,
// as a server's main thread does, a tick being 50 ms.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
	private final ScheduledExecutorService pool = Executors.newSingleThreadScheduledExecutor(task -> {
		Thread thread = new Thread(task, "scheduler");
		thread.setDaemon(true);
		return thread;
	});
	private final Map<JavaPlugin, List<Future<?>>> tasks = new HashMap<>();
	private int lastId;

	public synchronized int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
		Runnable inTurn = () -> {
			synchronized (Bukkit.getServer()) {
				task.run();
			}
		};
		tasks.computeIfAbsent(plugin, key -> new ArrayList<>())
				.add(pool.scheduleAtFixedRate(inTurn, delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return ++lastId;
	}

	public synchronized void cancelTasks(JavaPlugin plugin) {
		for (Future<?> future : tasks.getOrDefault(plugin, List.of())) {
			future.cancel(false);
		}
		tasks.remove(plugin);
	}
}
