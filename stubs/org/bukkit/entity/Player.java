// Stand-in for the Bukkit API (org.bukkit.entity.Player), written from what SPfBFunctions calls; not Bukkit's own code.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;

public class Player
{
	private final Server server;
	private final String name;
	private final InetSocketAddress address;
	private Location location;
	private final List<String> messages = new ArrayList<String>();
	
	// The player joins the server at the given location
	public Player(Server server, String name, Location location, InetSocketAddress address)
	{
		this.server = server;
		this.name = name;
		this.location = location;
		this.address = address;
		server.join(this);
	}
	
	public String getName() { return name; }
	
	public World getWorld() { return location.getWorld(); }
	
	public Location getLocation() { return location; }
	
	public boolean teleport(Location location)
	{
		this.location = location;
		return true;
	}
	
	// Prints the message with the player's name and keeps it
	public void sendMessage(String message)
	{
		System.out.println("[" + name + "] " + message);
		messages.add(message);
	}
	
	public List<String> getMessages() { return messages; }
	
	public InetSocketAddress getAddress() { return address; }
	
	public Server getServer() { return server; }
}
