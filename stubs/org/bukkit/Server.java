// Stand-in for the Bukkit API (org.bukkit.Server), written from what SPfBFunctions calls; not Bukkit's own code.
// The Minecraft server itself is not rebuilt: this one only holds worlds, online players, a scheduler and plug-ins.
package org.bukkit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public class Server
{
	private final List<World> worlds;
	private final List<Player> players = new ArrayList<Player>();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final PluginManager pluginManager = new PluginManager();
	
	public Server(World... worlds) { this.worlds = new ArrayList<World>(Arrays.asList(worlds)); }
	
	// A player that joins is online until the server stops
	public void join(Player player) { players.add(player); }
	
	public Player[] getOnlinePlayers() { return players.toArray(new Player[0]); }
	
	public List<World> getWorlds() { return worlds; }
	
	public BukkitScheduler getScheduler() { return scheduler; }
	
	public PluginManager getPluginManager() { return pluginManager; }
}
