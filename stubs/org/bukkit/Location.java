// Stand-in for the Bukkit API (org.bukkit.Location), written from what SPfBFunctions calls; not Bukkit's own code.
package org.bukkit;

public class Location
{
	private final World world;
	private double x, y, z;
	private final float yaw, pitch;
	
	public Location(World world, double x, double y, double z, float yaw, float pitch)
	{
		this.world = world;
		this.x = x;
		this.y = y;
		this.z = z;
		this.yaw = yaw;
		this.pitch = pitch;
	}
	
	public World getWorld() { return world; }
	
	public int getBlockX() { return (int) Math.floor(x); }
	
	public int getBlockY() { return (int) Math.floor(y); }
	
	public int getBlockZ() { return (int) Math.floor(z); }
	
	public float getYaw() { return yaw; }
	
	// Moves this location and returns it
	public Location add(double x, double y, double z)
	{
		this.x += x;
		this.y += y;
		this.z += z;
		return this;
	}
}
