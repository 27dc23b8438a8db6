// Stand-in for the Bukkit API (org.bukkit.plugin.PluginManager), written from what SPfBFunctions calls; not Bukkit's own code.
package org.bukkit.plugin;

import java.util.HashMap;
import java.util.Map;

public class PluginManager
{
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();
	
	public void register(String name, Plugin plugin) { plugins.put(name, plugin); }
	
	// The plug-in registered under this name, or null
	public Plugin getPlugin(String name) { return plugins.get(name); }
}
