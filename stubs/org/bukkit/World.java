// Stand-in for the Bukkit API (org.bukkit.World), written from what SPfBFunctions calls; not Bukkit's own code.
package org.bukkit;

public class World
{
	private final String name;
	private int spawnX, spawnY, spawnZ;
	private boolean storm;
	private int weatherDuration;
	private volatile long fullTime;
	
	public World(String name) { this.name = name; }
	
	public String getName() { return name; }
	
	// A fresh copy each call, so moving it does not move the spawn
	public Location getSpawnLocation() { return new Location(this, spawnX, spawnY, spawnZ, 0, 0); }
	
	public boolean setSpawnLocation(int x, int y, int z)
	{
		spawnX = x;
		spawnY = y;
		spawnZ = z;
		return true;
	}
	
	public boolean hasStorm() { return storm; }
	
	public void setStorm(boolean storm) { this.storm = storm; }
	
	public int getWeatherDuration() { return weatherDuration; }
	
	public void setWeatherDuration(int duration) { weatherDuration = duration; }
	
	public long getFullTime() { return fullTime; }
	
	public void setFullTime(long time) { fullTime = time; }
}
