/*
 * When enabled, the plug-in does nothing but call MySQLConnection.getInstance().
 */
package org.telritec.SPfBFunctions;

import org.bukkit.plugin.java.JavaPlugin;

public class SPfBFunctions extends JavaPlugin
{
	public void onEnable()
	{
		MySQLConnection.getInstance();
	}
}
