// Stand-in for the Bukkit API (org.bukkit.scheduler.BukkitScheduler), written from what SPfBFunctions calls; not Bukkit's own code.
// Tasks run on one server thread; a tick is 50 ms.
package org.bukkit.scheduler;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler
{
	private final ScheduledExecutorService thread = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r, "Server thread"); t.setDaemon(true); return t; });
	private final Map<Integer, ScheduledFuture<?>> tasks = new ConcurrentHashMap<Integer, ScheduledFuture<?>>();
	private final Set<Integer> running = ConcurrentHashMap.newKeySet();
	private int nextId = 1;
	
	// Returns the task's id, or -1 without a plug-in to run it for
	public synchronized int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period)
	{
		if(plugin == null) return -1;
		
		int id = nextId++;
		tasks.put(id, thread.scheduleAtFixedRate(() ->
		{
			running.add(id);
			try { task.run(); }
			finally { running.remove(id); }
		}, delay * 50, period * 50, TimeUnit.MILLISECONDS));
		return id;
	}
	
	public boolean isQueued(int taskId)
	{
		ScheduledFuture<?> task = tasks.get(taskId);
		return task != null && !task.isDone();
	}
	
	public boolean isCurrentlyRunning(int taskId) { return running.contains(taskId); }
	
	public void cancelTask(int taskId)
	{
		ScheduledFuture<?> task = tasks.remove(taskId);
		if(task != null) task.cancel(false);
	}
}
