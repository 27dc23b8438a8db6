// Stand-in for the Bukkit API (org.bukkit.plugin.Plugin), written from what SPfBFunctions calls; not Bukkit's own code.
package org.bukkit.plugin;

public interface Plugin
{
	void onEnable();
}
