/*
 * Turns player commands into calls on the MySQLConnection singleton and acts on what comes back:
 * it teleports to homes, warps, waypoints and spawn, checks command permissions and permission
 * flags, handles login sessions and registration, and sends colored system messages. Most methods
 * pass the player's name to the database layer and return its result unchanged. The only shared
 * state is taskId, server and time. riftTime writes them, and the rift task reads them to push
 * that time onto every world. Each riftTime call cancels any earlier task before it schedules a
 * new one.
 */
package org.telritec.SPfBFunctions;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class Funcs
{
	/**
	 * Id of the repeating rift task, set to -1 after cancelling. Before the first schedule it
	 * holds the int default 0.
	 */
	private int taskId;
	/**
	 * Server and world time used by rift. riftTime stores both before scheduling, so the task's
	 * first run already sees them.
	 */
	private Server server;
	private long time;
	
	public void debug(Player player)
	{
		System.out.println(player.getName() + " hat sich eingeloggt");
	}
	
	public void home(Player player)
	{
		Location loc = MySQLConnection.getInstance().getHome(player);
		if(loc!= null) player.teleport(loc);
		loc = null;
	}
	
	public boolean setHome(Player player)
	{
		return MySQLConnection.getInstance().setHome(player);
	}
	
	public void spawn(Player player)
	{
		World world = player.getWorld();
		// add changes the spawn Location in place and returns it, so the target is three blocks
		// above spawn (spawn at y=64 gives y=67).
		Location loc = world.getSpawnLocation().add(0.0, 3.0, 0.0);
		if(loc != null) player.teleport(loc);
		loc = null; world = null;		
	}
	
	public boolean setSpawn(Player player)
	{
		// Block coordinates are used, so the spawn lands on whole numbers. The result is the
		// world's own success flag.
		return player.getWorld().setSpawnLocation(player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ());
	}
	
	public void warp(Player player, String warp)
	{
		Location loc = MySQLConnection.getInstance().getWarp(player, warp);
				
		// A null lookup means the warp does not exist for this player. The player sees the warp
		// name before the teleport.
		if(loc != null)
		{
			player.sendMessage(warp);
			player.teleport(MySQLConnection.getInstance().getWarp(player, warp));
		}
		else
		{
			systemMessage(player, "Warppunkt '" + warp + "' existiert nicht.");
		}
		
		loc = null;
	}
	
	public boolean setWarp(Player player, String warp)
	{
		return MySQLConnection.getInstance().setWarp(player, warp);
	}
	
	public void listWarps(Player player)
	{
		List<String> warpList = MySQLConnection.getInstance().listWarps(player);
		
		for(String warp : warpList) { systemMessage(player, warp); }
		
		// The list from the database layer is cleared only after every entry has been sent.
		warpList.clear();
	}
	
	public boolean deleteWarp(Player player, String warp)
	{
		return MySQLConnection.getInstance().deleteWarp(player, warp);
	}

	public boolean setWaypoint(Player player, String waypoint)
	{
		return MySQLConnection.getInstance().setWaypoint(player, waypoint);
	}
	
	public void getWaypoint(Player player, String waypoint)
	{
		Location loc = MySQLConnection.getInstance().getWaypoint(player, waypoint);
	
		if(loc != null) { player.teleport(loc); }
		else { systemMessage(player, "Wegpunkt " + waypoint + " auf Welt " + player.getWorld().getName() + " nicht gefunden."); }
		
		loc = null;
	}
	
	public boolean deleteWaypoint(Player player, String waypoint)
	{
		return MySQLConnection.getInstance().deleteWaypoint(player, waypoint);
	}
	
	/**
	 * With a name, waypoints are listed only if that player is in the database; otherwise the list
	 * stays empty and nothing is sent. With a null name, the caller's own waypoints are listed.
	 * Each entry is an array shown as "first: second".
	 */
	public void listWaypoints(Player player, String name)
	{
		List<String[]> waypoints = new ArrayList<String[]>();
		
		if(name != null)
		{
			if(MySQLConnection.getInstance().isInDatabase(name))
			{
				waypoints = MySQLConnection.getInstance().listWaypoints(name);
			}
		}
		else
		{
			waypoints = MySQLConnection.getInstance().listWaypoints(player.getName());
		}
		
		if(waypoints != null)
		{
			for(String[] s : waypoints)
			{
				// A debug config value of 1 or higher also echoes each line to the console.
				if(getConfigNode("debug") >= 1) { System.out.println(s[0] + ": " + s[1]); }
				systemMessage(player, s[0] + ": " + s[1]);
			}
		}
		
		waypoints = null;
	}
	
	/**
	 * The blocked-command scan marks a command forbidden when it contains any blocked entry,
	 * ignoring case. That flag only decides console logging: the command is logged when not
	 * forbidden or when debug is on. Access itself is decided by the permission loop below.
	 */
	public boolean canUseCommand(String player, String command)
	{
		List<String> noCommand = MySQLConnection.getInstance().getBlockedCommands();
		
		boolean forbidden = false;
		
		if(noCommand != null && !noCommand.isEmpty())
		{
			for(int i = 0; i < noCommand.size(); i++)
			{
				if(command.toLowerCase().contains(noCommand.get(i).toLowerCase()))
				{
					forbidden = true;
					break;
				}
			}
		}
		
		if(forbidden == false || getConfigNode("debug") >= 1) { System.out.println(player + ": " + command); }
		
		noCommand = null;
		
		String[] commands = MySQLConnection.getInstance().getCommands(player);
		String[] aCommand = command.split("\\.");
		String prefix;
		
		int length = aCommand.length;
		
		// A permission matches on "*", on a wildcard of any parent node ("a.*", "a.b.*") or on the full node
		for(String permission : commands)
		{
			if(permission.equals("*")) { return true; }
			else
			{
				prefix = aCommand[0];
				// For "a.b.c" this loop tests "a.*" and then "a.b.*". "a.b.c.*" is never built,
				// because the loop stops before adding the last part.
				for(int j = 1; j < length; j++)
				{
					if(permission.equalsIgnoreCase(prefix + ".*")) { return true; }
					prefix += "." + aCommand[j];
				}
								
				// Rebuilds the full node ("a.b.c") from its parts for an exact match that ignores
				// case.
				prefix = aCommand[0];
				
				for(int j = 1; j < length; j++)
				{
					prefix += "." + aCommand[j];
				}
				
				if(permission.equalsIgnoreCase(prefix)) { return true; }
			}
		}
		
		commands = null;
		prefix = null;
		aCommand = null;
		
		return false;
	}
	
	public boolean canUseCommand(Player player, String command)
	{
		return canUseCommand(player.getName(), command);
	}
	
	public boolean isInGroup(Player player, String group)
	{
		// An empty name returns false without querying the database.
		if(!player.getName().isEmpty()) { return isInGroup(player.getName(), group); }
		
		return false;
	}
	
	public boolean isInGroup(String player, String group)
	{
		String[] groups = MySQLConnection.getInstance().getGroups(player);
		
		for(String playerGroup : groups)
		{
			// Empty group entries are skipped, and names match without regard to case.
			if(!playerGroup.isEmpty()) if(playerGroup.equalsIgnoreCase(group)) { return true; }
		}
		
		return false;
	}
	
	public boolean isAdmin(Player player)
	{
		// The permission array is read as flags, where 1 means granted. This method uses index 0,
		// canModifyWorld uses index 1 and ignoresRestrictions uses index 2.
		int[] perms = MySQLConnection.getInstance().getPermissions(player.getName());
		return (perms[0] == 1);
	}
	
	public boolean canModifyWorld(Player player)
	{
		return canModifyWorld(player.getName());
	}
	
	public boolean canModifyWorld(String player)
	{
		int[] perms = MySQLConnection.getInstance().getPermissions(player);
		return (perms[1] == 1);
	}
	
	public boolean groupCanModifyWorld(String group)
	{
		int[] perms = MySQLConnection.getInstance().getGroupPermissions(group);
		return (perms[1] == 1);
	}
	
	public boolean ignoresRestrictions(Player player)
	{
		int[] perms = MySQLConnection.getInstance().getPermissions(player.getName());
		return (perms[2] == 1);
	}
	
	public boolean setGroup(String name, String group)
	{
		return MySQLConnection.getInstance().setGroup(name, group);
	}
	
	public String getGroup(String player)
	{
		return MySQLConnection.getInstance().getGroup(player);
	}
	
	public String getDefaultGroup()
	{
		return MySQLConnection.getInstance().getDefaultGroup();
	}
	
	public String[] getGroups(String player)
	{
		return MySQLConnection.getInstance().getGroups(player);
	}
	
	public String getServerGroups()
	{
		return MySQLConnection.getInstance().getServerGroups();
	}
	
	
	public String getGroupPrefix(String group)
	{
		return MySQLConnection.getInstance().getGroupPrefix(group);
	}
	
	public String getUserPrefix(String user)
	{
		return MySQLConnection.getInstance().getUserPrefix(user);
	}
	
	public void addUserPermission(String player, String permission)
	{
		MySQLConnection.getInstance().addUserPermission(player, permission);
	}
	
	public void removeUserPermission(String player, String permission)
	{
		MySQLConnection.getInstance().removeUserPermission(player, permission);
	}
	
	public void addGroupPermission(String player, String permission)
	{
		MySQLConnection.getInstance().addGroupPermission(player, permission);
	}
	
	public void removeGroupPermission(String player, String permission)
	{
		MySQLConnection.getInstance().removeGroupPermission(player, permission);
	}
	
	public boolean isPermissionSet(String permission)
	{
		for(String command : MySQLConnection.getInstance().getCommands())
		{
			// Matches against every known command, ignoring case.
			if(command.toLowerCase().equals(permission.toLowerCase())) { return true; }
		}
		
		return false;
	}
	
	public boolean login(Player player, String password)
	{
		// Session stamp in whole seconds, cut to an int (12,345,678 ms gives 12,345).
		int session = (int) (System.currentTimeMillis() / 1000L);
		
		// Because of the && short-circuit, the session is written only when the hash of the given
		// password equals the stored value.
		if(MySQLConnection.getInstance().hashPassword(password).equals(MySQLConnection.getInstance().getPassword(player.getName())) && (MySQLConnection.getInstance().setSession(player.getName(), String.valueOf(session)))) return true;
		else return false;
	}
	
	public boolean logout(Player player)
	{
		// A session of "0" marks logout, since isLoggedIn counts only values above 0. The online
		// flag is cleared only if the session write succeeded.
		if(MySQLConnection.getInstance().setSession(player.getName(), "0"))
		{
			MySQLConnection.getInstance().setOnline(player.getName(), 0);
			return true;
		}
		
		return false;
	}
	
	public boolean register(Player player, String password, String controlPassword)
	{
		// The database register runs only when both entries match. On success it logs in with the
		// same password, so the new player also gets a session.
		if(password.equals(controlPassword) && MySQLConnection.getInstance().register(player.getName(), password))
		{
			return login(player, password);
		}
		
		return false;
	}
	
	public boolean isRegistered(Player player)
	{
		return MySQLConnection.getInstance().getIsRegister(player.getName());
	}
	
	public boolean isLoggedIn(Player player)
	{
		return isLoggedIn(player.getName());
	}
	
	public boolean isLoggedIn(String player)
	{
		if(MySQLConnection.getInstance().getSession(player) > 0) return true;
		else return false;
	}
	
	public boolean changePassword(Player player, String oldPassword, String newPassword, String controlPassword)
	{
		// The new password must equal its confirmation and the old one must hash to the stored
		// value. setPassword is given the plain new password.
		if(newPassword.equals(controlPassword) && MySQLConnection.getInstance().hashPassword(oldPassword).equals(MySQLConnection.getInstance().getPassword(player.getName())))
		{
			return MySQLConnection.getInstance().setPassword(player.getName(), newPassword);
		}
		
		return false;
	}
	
	public boolean removeReg(String name)
	{
		// Short-circuit: the group is reset to "guest" only if removing the registration
		// succeeded.
		return (MySQLConnection.getInstance().removeReg(name) && setGroup(name, "guest"));
	}
	
	public boolean insertPlayer(Player player)
	{
		// New players are stored with the current default group.
		String group = MySQLConnection.getInstance().getDefaultGroup();
		return MySQLConnection.getInstance().insertPlayer(player.getName(), group);
	}
	
	public boolean isInDatabase(Player player)
	{
		return MySQLConnection.getInstance().isInDatabase(player.getName());
	}
	
	public void setOnline(Player player, int status)
	{
		MySQLConnection.getInstance().setOnline(player.getName(), status);
	}
	
	public void setIP(Player player)
	{
		// getAddress gives the socket address, and getHostAddress turns its IP into text form.
		String ip = player.getAddress().getAddress().getHostAddress();
		MySQLConnection.getInstance().setIP(player.getName(), ip);
		ip = null;
	}
	
	public void listPlayers(Player player)
	{
		Player[] pList = player.getServer().getOnlinePlayers();
		String names = "";
		String separator = "";
		
		// The separator is empty before the first name, so three players give "A, B, C" with no
		// leading comma.
		for(Player p : pList)
		{
			names += separator + p.getName();
			separator = ", ";
		}
		
		systemMessage(player, names);
		
		pList = null;
		names = null;
		separator = null;
	}
	
	public void systemMessage(Player player, String message)
	{
		message = "&6[SYSTEM] " + message;
		// Each '&' followed by a lowercase hex digit becomes the section sign plus that digit, a
		// Minecraft color code. So "&6[SYSTEM]" starts with §6, while "&G" or "&A" stay unchanged.
		player.sendMessage(message.replaceAll("(&([a-f0-9]))", "\u00A7$2"));
	}
	
	public void broadcastMessage(Player player, String message)
	{
		message = "&6[SYSTEM] " + message;
		Player[] pList = player.getServer().getOnlinePlayers();
		
		for(Player p : pList)
		{
			p.sendMessage(message.replaceAll("(&([a-f0-9]))", "\u00A7$2"));
		}
		
		pList = null;
	}
	
	public void broadcastMessage(Server server, String message)
	{
		message = "&6[SYSTEM] " + message;
		Player[] pList = server.getOnlinePlayers();
		
		for(Player p : pList)
		{
			p.sendMessage(message.replaceAll("(&([a-f0-9]))", "\u00A7$2"));
		}
		
		pList = null;
	}
	
	public boolean riftTime(Player player, long time)
	{
		// Cancels an earlier rift task that is running or queued, so only one task sets the time
		// at once.
		if(player.getServer().getScheduler().isCurrentlyRunning(taskId) || player.getServer().getScheduler().isQueued(taskId))
		{
			player.getServer().getScheduler().cancelTask(taskId);
			taskId = -1;
		}
		
		// A time of -1 only stops the task and returns true. Any other value schedules rift under
		// the plugin named "SPfBFunctions", first after 20 ticks and then every 100 ticks. A
		// returned id of -1 means scheduling failed.
		if(time != -1)
		{
			this.time = time;
			server = player.getServer();
			
			taskId = player.getServer().getScheduler().scheduleSyncRepeatingTask(player.getServer().getPluginManager().getPlugin("SPfBFunctions"), rift, 20L, 100L);
			
			if(taskId != -1) return true;
			return false;
		}
		
		return true;
	}
	
	/**
	 * Same steps as the Player version, for callers that have only the Server, such as the
	 * console.
	 */
	public boolean riftTime(Server server, long time)
	{
		if(server.getScheduler().isCurrentlyRunning(taskId) || server.getScheduler().isQueued(taskId))
		{
			server.getScheduler().cancelTask(taskId);
			taskId = -1;
		}
		
		if(time != -1)
		{
			this.time = time;
			this.server = server;
			
			taskId = server.getScheduler().scheduleSyncRepeatingTask(server.getPluginManager().getPlugin("SPfBFunctions"), rift, 20L, 100L);
			
			if(taskId != -1) return true;
			return false;
		}
		
		return true;
	}
	
	public void setWeather(Player player, int duration, boolean storm)
	{
		// The storm state is set first, then how long it lasts in ticks.
		player.getWorld().setStorm(storm);
		player.getWorld().setWeatherDuration(duration);
	}
	
	/**
	 * Config values come back as ints, so flags like debug are compared numerically.
	 */
	public int getConfigNode(String node)
	{
		return MySQLConnection.getInstance().getConfigNode(node);
	}
	
	// Repeatedly forces the stored time onto every world of the server
	private final Runnable rift = new Runnable()
	{
		// setFullTime sets the absolute time on each world every run, so the stored time keeps
		// overriding the normal day cycle. The task is synchronous, so it runs on the main server
		// thread.
		public void run()
		{
			List<World> worlds = server.getWorlds();
			for(World world : worlds)
			{
				world.setFullTime(time);
			}
		}
	};
}
