// Stand-in for the Bukkit API (org.bukkit.plugin.java.JavaPlugin), written from what SPfBFunctions calls; not Bukkit's own code.
package org.bukkit.plugin.java;

import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin
{
}
