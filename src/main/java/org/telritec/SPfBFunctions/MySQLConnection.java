/*
 * Stores and reads a Bukkit server's per-world homes and warps, per-player waypoints, registration
 * passwords and sessions, user and group permission data, and config values in MySQL tables, all
 * through one shared JDBC connection. Callers get the single instance from getInstance. Each
 * database method first calls GetConnection(0), which probes the cached connection and reopens it
 * if needed, then builds SQL text by concatenating values passed through escape. Saved positions
 * are rounded to the block, and the yaw is kept. SQL errors are printed, and the method returns
 * its starting value: null, false, 0 or an empty collection.
 */
package org.telritec.SPfBFunctions;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class MySQLConnection {

	/**
	 * Created lazily by getInstance; the constructor is private, so this is the only instance the
	 * class hands out.
	 */
	private static MySQLConnection instance = null;
	/**
	 * Static and shared by every method; GetConnection replaces it whenever the probe query fails
	 * or no connection exists yet.
	 */
	private static Connection conn = null;
	/**
	 * Result flag reused by several boolean methods, each of which resets it to false first;
	 * setWaypoint and setGroup declare a local of the same name instead.
	 */
	private boolean ret = false;

	// singleton instance method
	public static MySQLConnection getInstance(){

		// The first call also opens the database connection, because the constructor calls
		// GetConnection.
		if(instance == null)
			instance = new MySQLConnection();

		return instance;
	}

	public Location getHome(Player player){

		Location loc = null;
		// Gets or refreshes the shared connection before conn is dereferenced below.
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT x, y, z, rotX FROM homes WHERE name = '" + escape(player.getName()) + "' AND world = '" + escape(player.getWorld().getName()) + "'");

			// If several rows match the name and world, the loop overwrites loc each time, so the
			// last row returned wins; with no row the method returns null. The rotX column becomes
			// the yaw, and the pitch is always 0.
			if(!result.wasNull())
				while(result.next())
					loc = new Location(player.getWorld(), result.getDouble("x"), result.getDouble("y"), result.getDouble("z"), result.getFloat("rotX"), 0);

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return loc;
	}

	public boolean setHome(Player player) {

		// Coordinates are cut to the block and given a ".0" suffix, so a player at x = -12.7 gives
		// getBlockX() = -13 and the text "-13.0". The strings are inserted into the SQL unquoted,
		// as numeric literals.
		String x = String.valueOf(player.getLocation().getBlockX()) + ".0";
		String y = String.valueOf(player.getLocation().getBlockY()) + ".0";
		String z = String.valueOf(player.getLocation().getBlockZ()) + ".0";
		// The yaw keeps its fractional part, unlike the three coordinates.
		String yaw = String.valueOf(player.getLocation().getYaw());

		String name = escape(player.getName());
		String world = escape(player.getWorld().getName());

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// The count decides between updating the existing home row and inserting a new one.
			ResultSet result = query.executeQuery("SELECT count(*) as count FROM homes WHERE name = '" + name + "' AND world = '" + world + "'");

			if(!result.wasNull()){
				// A count(*) query yields a single row, so first() positions the cursor on it
				// before getInt.
				result.first();

				if(result.getInt("count") >= 1){

					// The four columns are updated by separate statements, each run only if the
					// previous one reported at least one row. A zero count stops the chain, leaves
					// the later columns as they were, and leaves ret false.
					if(query.executeUpdate("UPDATE homes SET x = " + x + " WHERE name = '" + name + "' AND world = '" + world + "'") > 0)
						if(query.executeUpdate("UPDATE homes SET y = " + y + " WHERE name = '" + name + "' AND world = '" + world + "'") > 0)
							if(query.executeUpdate("UPDATE homes SET z = " + z + " WHERE name = '" + name + "' AND world = '" + world + "'") > 0)
								if(query.executeUpdate("UPDATE homes SET rotX = " + yaw + " WHERE name = '" + name + "' AND world = '" + world + "'") > 0)
									ret = true;

				} else {

					// New rows always store rotY as 0.0, matching the pitch of 0 that getHome uses
					// when it rebuilds the Location.
					if(query.executeUpdate("INSERT INTO homes (id, name, x, y, z, rotX, rotY, world) VALUES (null, '" + name + "', " + x + ", " + y + ", " + z + ", " + yaw + ", 0.0, '" + world + "')") > 0)
						ret = true;
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}
	
	public Location getWarp(Player player, String warp){

		Location loc = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Warps are keyed only by warp name and world, not by player, so every player in the
			// same world reads the same warp. If several rows match, the last one wins.
			ResultSet result = query.executeQuery("SELECT x, y, z, rotX FROM warps WHERE name = '" + escape(warp) + "' AND world = '" + escape(player.getWorld().getName()) + "'");

			if(!result.wasNull())
				while(result.next())
					loc = new Location(player.getWorld(), result.getDouble("x"), result.getDouble("y"), result.getDouble("z"), result.getFloat("rotX"), 0);

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return loc;
	}

	public List<String> listWarps(Player player){

		List<String> warpList = new ArrayList<String>();
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Returns the warp names of the player's current world in the order the database
			// returns them, or an empty list when there are none.
			ResultSet result = query.executeQuery("SELECT name FROM warps WHERE world = '" + escape(player.getWorld().getName()) + "'");

			if(!result.wasNull())
				while(result.next())
					warpList.add(result.getString("name"));

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
		
		return warpList;
	}
	
	public boolean setWarp(Player player, String warp) {

		String x = String.valueOf(player.getLocation().getBlockX()) + ".0";
		String y = String.valueOf(player.getLocation().getBlockY()) + ".0";
		String z = String.valueOf(player.getLocation().getBlockZ()) + ".0";
		String yaw = String.valueOf(player.getLocation().getYaw());

		String world = escape(player.getWorld().getName());
		// The escaped warp name replaces the parameter so that the count, update and insert below
		// all use the same quoted value.
		warp = escape(warp);

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT count(*) as count FROM warps WHERE name = '" + warp + "' AND world = '" + world + "'");

			if(!result.wasNull()){
				
				// next() is used here where setHome uses first(); both move onto the single count
				// row.
				if(result.next()){
					
					if(result.getInt("count") >= 1){
	
						// Same chained column-by-column update as setHome, keyed by warp name and
						// world instead of player name.
						if(query.executeUpdate("UPDATE warps SET x = " + x + " WHERE name = '" + warp + "' AND world = '" + world + "'") > 0)
							if(query.executeUpdate("UPDATE warps SET y = " + y + " WHERE name = '" + warp + "' AND world = '" + world + "'") > 0)
								if(query.executeUpdate("UPDATE warps SET z = " + z + " WHERE name = '" + warp + "' AND world = '" + world + "'") > 0)
									if(query.executeUpdate("UPDATE warps SET rotX = " + yaw + " WHERE name = '" + warp + "' AND world = '" + world + "'") > 0)
										ret = true;
					
					} else {
	
						if(query.executeUpdate("INSERT INTO warps (id, name, x, y, z, rotX, rotY, world) VALUES (null, '" + warp + "', " + x + ", " + y + ", " + z + ", " + yaw + ", 0.0, '" + world + "')") > 0)
							ret = true;
					}
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}
	
	public boolean deleteWarp(Player player, String warp){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// True only when at least one row was deleted; a warp absent from the player's current
			// world gives false.
			if(query.executeUpdate("DELETE FROM warps WHERE name = '" + escape(warp) + "' AND world = '" + escape(player.getWorld().getName()) + "'") > 0)
					ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public boolean setWaypoint(Player player, String waypoint) {

		String x = String.valueOf(player.getLocation().getBlockX()) + ".0";
		String y = String.valueOf(player.getLocation().getBlockY()) + ".0";
		String z = String.valueOf(player.getLocation().getBlockZ()) + ".0";
		String yaw = String.valueOf(player.getLocation().getYaw());

		String name = escape(player.getName());
		String world = escape(player.getWorld().getName());
		waypoint = escape(waypoint);

		// A local flag shadows the shared ret field here.
		boolean ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Waypoints are keyed by player name, world and waypoint name together, so two players
			// can reuse the same waypoint name.
			ResultSet result = query.executeQuery("SELECT count(*) as count FROM waypoints WHERE name = '" + name + "' AND world = '" + world + "' AND waypoint = '" + waypoint + "'");

			if(result != null && !result.wasNull()){
				
				// If first() fails or the count is 0, the method falls through to the insert
				// branch.
				if(result.first() && result.getInt("count") >= 1){
	
					if(query.executeUpdate("UPDATE waypoints SET x = " + x + " WHERE name = '" + name + "' AND world = '" + world + "' AND waypoint = '" + waypoint + "'") > 0)
						if(query.executeUpdate("UPDATE waypoints SET y = " + y + " WHERE name = '" + name + "' AND world = '" + world + "' AND waypoint = '" + waypoint + "'") > 0)
							if(query.executeUpdate("UPDATE waypoints SET z = " + z + " WHERE name = '" + name + "' AND world = '" + world + "' AND waypoint = '" + waypoint + "'") > 0)
								if(query.executeUpdate("UPDATE waypoints SET rotX = " + yaw + " WHERE name = '" + name + "' AND world = '" + world + "' AND waypoint = '" + waypoint + "'") > 0)
									ret = true;
	
				} else {
	
					if(query.executeUpdate("INSERT INTO waypoints (id, name, world, waypoint, x, y, z, rotX, rotY) VALUES (null, '" + name + "', '" + world + "', '" + waypoint + "', " + x + ", " + y + ", " + z + ", " + yaw + ", 0.0)") > 0)
						ret = true;
				}
			}
			
			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public Location getWaypoint(Player player, String waypoint){

		Location loc = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT x, y, z, rotX FROM waypoints WHERE name = '" + escape(player.getName()) + "' AND world = '" + escape(player.getWorld().getName()) + "' AND waypoint = '" + escape(waypoint) + "'");

			if(!result.wasNull()){
				
				// Only the first matching row is read, unlike getHome, which keeps the last.
				if(result.first())
					loc = new Location(player.getWorld(), result.getDouble("x"), result.getDouble("y"), result.getDouble("z"), result.getFloat("rotX"), 0);
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return loc;
	}

	/**
	 * Takes the player's name as a String rather than a Player, so it works for players who are
	 * not online.
	 */
	public List<String[]> listWaypoints(String player){

		List<String[]> waypoints = new ArrayList<String[]>();

		List<String> worlds = new ArrayList<String>();
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Phase one collects the distinct worlds with waypoints for this player. They are
			// buffered in a list because running the next query on the same Statement closes this
			// ResultSet, as JDBC requires.
			ResultSet result = query.executeQuery("SELECT world FROM waypoints WHERE name = '" + escape(player) + "' GROUP BY world");

			if(!result.wasNull()){
				
				while(result.next())
					worlds.add(result.getString("world"));
				
				for(String world: worlds){
					
					// Phase two reuses the Statement once per world to fetch that world's waypoint
					// names.
					result = query.executeQuery("SELECT waypoint FROM waypoints WHERE name = '" + escape(player) + "' AND world = '" + escape(world) + "'");
					
					if(!result.wasNull()){

						while(result.next()){
							
							// Each entry is a two-element array {world, waypoint}, for example
							// {"world_nether", "camp"}.
							String[] temp = new String[2];
							temp[0] = world;
							temp[1] = result.getString("waypoint");
							
							// Reads the debug config node once per row; any value of 1 or more
							// prints each pair to standard output.
							if(this.getConfigNode("debug") >= 1)
								System.out.println(temp[0] + ": " + temp[1]);
							
							// Inserting at index size() appends, so entries stay grouped by world
							// in the order the worlds were returned.
							waypoints.add(waypoints.size(),temp);
						}
					}
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		worlds.clear();
		worlds = null;
		return waypoints;
	}

	public boolean deleteWaypoint(Player player, String waypoint){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// Deletes only in the player's current world; the same waypoint name in another world
			// stays.
			if(query.executeUpdate("DELETE FROM waypoints WHERE name = '" + escape(player.getName()) + "' AND world = '" + escape(player.getWorld().getName()) + "' AND waypoint = '" + escape(waypoint) + "'") > 0)
					ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public String getPassword(String name){

		String password = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Returns the stored column as is. Values written by register and setPassword are
			// hashPassword output, so a plain-text password has to be hashed before it is compared
			// with this result.
			ResultSet result = query.executeQuery("SELECT password FROM reg WHERE name = '" + escape(name) + "'");

			if(!result.wasNull())
				if(result.first())
					password = result.getString("password");

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return password;
	}

	public boolean setPassword(String name, String password){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// Stores the hashed form, never the given text, and only updates an existing reg row,
			// so it returns false for a name that was never registered.
			if(query.executeUpdate("UPDATE reg SET password = '" + this.hashPassword(password) + "' WHERE name = '" + escape(name) + "'") > 0)
					ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}
	
	public int getSession (String name){
		
		// Returns 0 when the name has no reg row or a query fails, the same value register writes
		// for a new account.
		int session = 0;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT session FROM reg WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					session = result.getInt("session");
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return session;
	}
	
	public boolean setSession (String name, String session){
		
		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// The session text is placed in the SQL unquoted, so it has to be a numeric literal
			// such as "1" for the integer column read by getSession.
			if (query.executeUpdate("UPDATE reg SET session = " + session + " WHERE name = '" + escape(name) + "'") > 0)
					ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public boolean register(String name, String password){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// New registrations start with session 0 and the hashed password.
			if(query.executeUpdate("INSERT INTO reg (id, name, password, session) VALUES (null, '" + escape(name) + "', '" + this.hashPassword(password) + "', 0)") > 0)
				ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public boolean removeReg (String name){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// Removes every reg row with this name; the result is true if any row was deleted.
			if(query.executeUpdate("DELETE FROM reg WHERE name = '" + escape(name) + "'") > 0)
					ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public boolean getIsRegister(String name){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Checks the reg table, whereas isInDatabase checks the users table; a player can be
			// in one without the other.
			ResultSet result = query.executeQuery("SELECT count(*) as count FROM reg WHERE name = '" + escape(name) + "'");

			if(!result.wasNull())
				if(result.first())
					if(result.getInt("count") >= 1)
						ret = true;

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public boolean insertPlayer(String name, String group){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// The commands column starts as a single space. addUserPermission treats a list of
			// length 1 or less as empty, so the first permission replaces that space instead of
			// being appended to it.
			if(query.executeUpdate("INSERT INTO users (id, name, commands, groups, admin, canmodifyworld, ignoresrestrictions) VALUES (null, '" + escape(name) + "', ' ', '" + escape(group) + "', 0, 0, 0)") > 0)
				ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public boolean isInDatabase(String name){

		ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// The result is true when one or more users rows carry this name.
			ResultSet result = query.executeQuery("SELECT count(*) as count FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull())
				if(result.first())
					if(result.getInt("count") >= 1)
						ret = true;

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public void setOnline(String name, int status){

		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// The status integer is written directly into the online column; nothing is done if
			// the name has no row.
			query.executeUpdate("UPDATE users SET online = " + status + " WHERE name = '" + escape(name) + "'");

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
	}

	public void setIP(String name, String ip){

		// Unix time in whole seconds; for example 5,432 ms gives 5.
		long datum = System.currentTimeMillis() / 1000L;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// One row per name and IP pair: a known pair only has its datum refreshed, and a new
			// pair is inserted.
			ResultSet result = query.executeQuery("SELECT count(*) as count FROM ip WHERE name = '" + escape(name) + "' AND ip = '" + escape(ip) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					if(result.getInt("count") >= 1)
						query.executeUpdate("UPDATE ip SET datum = '" + datum + "' WHERE name = '" + escape(name) + "' AND ip = '" + escape(ip) + "'");

					else
						query.executeUpdate("INSERT INTO ip (id, name, ip, datum) VALUES (null, '" + escape(name) + "', '" + escape(ip) + "', " + datum + ")");
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
	}

	public boolean setGroup(String name, String group){

		boolean ret = false;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();

			// Overwrites the whole groups column with the single given group name.
			if(query.executeUpdate("UPDATE users SET groups = '" + escape(group) + "' WHERE name = '" + escape(name) + "'") > 0)
				ret = true;

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return ret;
	}

	public String getGroup(String name){

		String group = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Returns the raw groups column without following inheritance, unlike getGroups.
			ResultSet result = query.executeQuery("SELECT groups FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull())
				if(result.first())
					group = result.getString("groups");

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return group;
	}

	public void addUserPermission(String name, String permission){

		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT commands FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					String commands = result.getString("commands");
					int length = commands.length();

					// Stored lists separate entries with a comma and CRLF, so CRLF is stripped
					// before splitting: "build,\r\nfly" becomes [build, fly]. An exact match means
					// the permission is already present, and nothing is written.
					if(!Arrays.asList(commands.replaceAll("\r\n", "").split("\\,")).contains(permission)){

						// Lists of length 0 or 1, such as the single space from insertPlayer, are
						// replaced by the permission; longer lists get ",\r\n" plus the permission
						// appended.
						if(length > 1) commands = commands + ",\r\n" + permission;
						else commands = permission;

						query.executeUpdate("UPDATE users SET commands = '" + escape(commands) + "' WHERE name = '" + escape(name) + "'");
					}
					commands = null;
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
	}

	public void removeUserPermission(String name, String permission){

		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT commands FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					String commands = result.getString("commands");
					int length = permission.length();
					int start;

					// Wrapping the list in separators lets the first and last entries match the
					// same ",\r\n" + permission + ",\r\n" pattern. Because the wrapper adds 3
					// leading characters, start equals the permission's index in commands itself.
					if((start = (",\r\n" + commands + ",\r\n").indexOf(",\r\n" + permission + ",\r\n")) != -1){

						// Example: removing "bb" from "a,\r\nbb,\r\nc" gives start 4, so
						// substring(0, 1) plus substring(6) yields "a,\r\nc". For the first entry
						// start is 0, and the leading entry and its separator are cut. Removing
						// the only entry "a" gives substring(1), the empty string. Only the first
						// occurrence is removed.
						String newString = (start >= 3) ? commands.substring(0, start - 3) + commands.substring(start + length) : commands.substring(Math.min(start + length + 3, commands.length()));
						query.executeUpdate("UPDATE users SET commands = '" + escape(newString) + "' WHERE name = '" + escape(name) + "'");
					}
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
	}

	public void addGroupPermission(String name, String permission){

		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT commands FROM groups WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				// Moves with next() rather than first(), then applies the same duplicate check and
				// append rule as addUserPermission to the groups table.
				result.next();
				String commands = result.getString("commands");

				int length = commands.length();

				if(!Arrays.asList(commands.replaceAll("\r\n", "").split("\\,")).contains(permission)){

					if(length > 1) commands = commands + ",\r\n" + permission;
					else commands = permission;

					query.executeUpdate("UPDATE groups SET commands = '" + escape(commands) + "' WHERE name = '" + escape(name) + "'");
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
	}

	public void removeGroupPermission(String name, String permission){

		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT commands FROM groups WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					String commands = result.getString("commands");
					int length = permission.length();
					int start;

					// Same separator-wrapping search and splice as removeUserPermission, applied
					// to a group's commands column.
					if((start = (",\r\n" + commands + ",\r\n").indexOf(",\r\n" + permission + ",\r\n")) != -1){

						String newString = (start >= 3) ? commands.substring(0, start - 3) + commands.substring(start + length) : commands.substring(Math.min(start + length + 3, commands.length()));
						query.executeUpdate("UPDATE groups SET commands = '" + escape(newString) + "' WHERE name = '" + escape(name) + "'");
					}
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}
	}

	public List<String> getBlockedCommands(){

		ArrayList<String> commands = new ArrayList<String>();
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT command FROM blocked_commands");

			if(result != null){
				
				while(result.next()){
					
					if(!result.wasNull()){
						
						// Concatenating "" always gives a non-null String, so isEmpty can be
						// called; a SQL NULL becomes the text "null", and only empty strings are
						// skipped.
						String command = result.getString(1) + "";
						if(!command.isEmpty()) commands.add(command);
					}
				}
				
				result.close();
				result = null;
			}

			query.close();
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return commands;
	}

	public String[] getCommands(String name){

		String commands = null;
		String[] commandArray = {};
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT commands FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){ 
				
				if(result.first())
					commands = result.getString("commands").replaceAll("\r\n", "");
			}

			// getGroups returns the user's group followed by its inherited groups, so inherited
			// permissions are merged in as well.
			String[] groups = this.getGroups(name);

			for(String group: groups){
				
				result = query.executeQuery("SELECT commands FROM groups WHERE name = '" + escape(group) + "'");

				while(result.next())
					commands = commands + "," + result.getString("commands").replaceAll("\r\n", "");
			}

			result.close();
			query.close();

			result = null;
			query = null;
			groups = null;

		} catch (SQLException e) {e.printStackTrace();}

		if(commands != null){

			// Splits the merged string into single permissions; duplicates between user and groups
			// are kept. The array stays empty if no user row was found and a query failed.
			commandArray = commands.split("\\,");
			commands = null;
		}
		return commandArray;
	}

	public List<String> getCommands(){

		String serverGroups = this.getServerGroups();
		// A null from getServerGroups becomes an empty array, so only the users' permissions are
		// gathered.
		String[] groups = (serverGroups != null) ? serverGroups.split("\\,") : new String[0];
		List<String> commands = new ArrayList<String>();

		GetConnection(0);
		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT commands FROM users");

			if(!result.wasNull())
				while(result.next())
					commands.addAll(Arrays.asList(result.getString("commands").replaceAll("\r\n", "").split("\\,")));

			for(String group: groups){

				result = query.executeQuery("SELECT commands FROM groups WHERE name = '" + escape(group) + "'");

				while(result.next())
					commands.addAll(Arrays.asList(result.getString("commands").replaceAll("\r\n", "").split("\\,")));
			}
			result.close();
			query.close();
			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return commands;
	}

	public int[] getPermissions(String name){

		int[] perms = new int[3];
		perms[0] = 0; // is admin?
		perms[1] = 0; // can building?
		perms[2] = 0; // ignores restrictions?
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT admin, canmodifyworld, ignoresrestrictions FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					// Each flag is set only for a column value of exactly 1; any other value
					// leaves it at 0.
					if(result.getInt("admin") == 1) perms[0] = 1;
					if(result.getInt("canmodifyworld") == 1) perms[1] = 1;
					if(result.getInt("ignoresrestrictions") == 1) perms[2] = 1;
				}
			}

			// Flags are OR-ed across the user row and each of the user's groups, including
			// inherited ones. A user with admin 0 in a group with admin 1 ends with perms[0] = 1,
			// and a group can never clear a flag.
			String[] groups = this.getGroups(name);

			for(String group: groups){

				result = query.executeQuery("SELECT admin, canmodifyworld, ignoresrestrictions FROM groups WHERE name = '" + escape(group) + "'");

				if(!result.wasNull())
					
					if(result.first()){
						
						if(result.getInt("admin") == 1) perms[0] = 1;
						if(result.getInt("canmodifyworld") == 1) perms[1] = 1;
						if(result.getInt("ignoresrestrictions") == 1) perms[2] = 1;
					}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return perms;
	}

	public int[] getGroupPermissions(String group){

		int[] perms = new int[3];
		perms[0] = 0; // is admin?
		perms[1] = 0; // can building?
		perms[2] = 0; // ignores restrictions?
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT admin, canmodifyworld, ignoresrestrictions FROM groups WHERE name = '" + escape(group) + "'");

			// OR-s the three flags over every row with this group name, unlike getPermissions,
			// which reads only the first row per group.
			if(!result.wasNull())
				while(result.next()){
					
					if(result.getInt("admin") == 1) perms[0] = 1;
					if(result.getInt("canmodifyworld") == 1) perms[1] = 1;
					if(result.getInt("ignoresrestrictions") == 1) perms[2] = 1;
				}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return perms;
	}

	public int getConfigNode(String node){

		int value = 0;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Returns 0 when the node is missing, so an absent node reads the same as one stored
			// as 0.
			ResultSet result = query.executeQuery("SELECT value FROM config WHERE node = '" + escape(node) + "'");

			if(!result.wasNull())
				if(result.first())
					value = result.getInt("value");

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return value;
	}

	public String getGroupPrefix(String group){

		String prefix = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Returns null when the group has no row.
			ResultSet result = query.executeQuery("SELECT prefix FROM groups WHERE name = '" + escape(group) + "'");

			if(!result.wasNull())
				if(result.first())
					prefix = result.getString("prefix");

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return prefix;
	}

	public String getUserPrefix(String user){

		String prefix = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// Reads the users table; a user without a row gives null.
			ResultSet result = query.executeQuery("SELECT prefix FROM users WHERE name = '" + escape(user) + "'");

			if(!result.wasNull())
				if(result.first())
					prefix = result.getString("prefix");

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return prefix;
	}

	public String[] getGroups(String name){

		String allGroups = null;
		String[] groups = {};
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT groups FROM users WHERE name = '" + escape(name) + "'");

			if(!result.wasNull())
				if(result.first())
					allGroups = getInheritedGroups(result.getString("groups"), result.getString("groups"));

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		if(allGroups != null){

			// Example: with "mod" inheriting "user" and "user" inheriting itself, the chain yields
			// "mod,user", which is split into {"mod", "user"}.
			groups = allGroups.split("\\,");
			allGroups = null;
		}
		return groups;
	}

	public String getServerGroups(){

		String groups = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT name FROM groups");

			if(!result.wasNull()){
				result.first();
				// The first name starts the string and each further row adds ",name", producing
				// for example "admin,mod,user" in result order.
				groups = result.getString("name");
				
				while(result.next())
					groups = groups + "," + result.getString("name");
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return groups;
	}

	public String getDefaultGroup(){

		String group = null;
		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			// When several groups have defaultgroup = 1, the first row returned is used.
			ResultSet result = query.executeQuery("SELECT name FROM groups WHERE defaultgroup = 1");

			if(!result.wasNull())
				if(result.first())
					group = result.getString("name");

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return group;
	}

	public String hashPassword(String password){

		// Produces the uppercase hex form of a SHA-1 digest: 20 bytes give 40 characters.
		return getSHA(password);
	}

	/**
	 * Private, so only getInstance creates the object; it opens the connection at construction.
	 */
	private MySQLConnection() {

		conn = GetConnection(0);
	}

	private Connection GetConnection(int tries){

		// Reuse path: the cached connection is probed with a count on config. Each failure retries
		// with tries + 1, so after failures at tries 0, 1 and 2 the call with tries = 3 skips this
		// block and opens a new connection.
		if((conn != null) && (tries <= 2)) {

			try {
				Statement query = conn.createStatement();
				query.executeQuery("SELECT count(*) FROM config");
				query.close();
				return conn;

			} catch (SQLException e) {

				tries++;
				return GetConnection(tries);
			}
		}
		// Drops the old reference so that a failed reconnect leaves conn null instead of the stale
		// connection.
		conn = null;

		try {

			// Loads the MySQL driver class by name so DriverManager can find it for the jdbc:mysql
			// URL.
			Class.forName("com.mysql.jdbc.Driver");
			String dbHost = "localhost";
			String dbPort = "3306";
			String database = "minecraft";
			String dbUser = "minecraft";
			String dbPassword = "";

			// User name and password are passed as URL query parameters instead of a Properties
			// object.
			conn = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" 
					+ dbPort + "/" + database + "?" + "user=" + dbUser + "&" + "password=" + dbPassword);

		} catch (ClassNotFoundException e) {
			// On either failure a message is printed, and conn stays null for the caller.
			System.out.println("Treiber nicht gefunden");

		} catch (SQLException e) {
			System.out.println("Connect nicht moeglich");
		}
		return conn;
	}

	/**
	 * Follows the inheritedgroups chain one group per recursive call and stops when a group names
	 * itself, which returns that name alone. If a group has no row, the method returns the
	 * groupList it was given, which is the user's original groups value.
	 */
	private String getInheritedGroups(String name, String groupList){

		GetConnection(0);

		try {
			Statement query = conn.createStatement();
			ResultSet result = query.executeQuery("SELECT inheritedgroups FROM groups WHERE name = '" + escape(name) + "'");

			if(!result.wasNull()){
				
				if(result.first()){
					
					String group = result.getString("inheritedgroups");

					// The self-reference is the chain's end marker; any other value adds the
					// current name and recurses into the named group.
					if(group.equals(name)) groupList = group;

					else groupList = name + "," + getInheritedGroups(group, groupList);
					group = null;
				}
			}

			result.close();
			query.close();

			result = null;
			query = null;

		} catch (SQLException e) {e.printStackTrace();}

		return groupList;
	}

	// quotes a value for use inside a single-quoted SQL string literal
	private static String escape(String value){

		// A null value passes through unchanged. Backslashes are doubled and single quotes are
		// doubled, so O'Neil becomes O''Neil and a\b becomes a\\b.
		if(value == null) return null;
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	private static String bytesToHex(byte[] b) {   

		char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
		StringBuilder buf = new StringBuilder();

		for (byte element : b) { 

			// The mask after the shift is needed because Java bytes are signed: byte -1 (0xFF)
			// shifted right by 4 is still -1, and & 0x0f turns it into 15, the digit F. Each byte
			// yields two characters, high nibble first, so 0x3C becomes "3C".
			buf.append(hexDigit[(element >> 4) & 0x0f]);
			buf.append(hexDigit[element & 0x0f]);
		}
		return buf.toString();  
	}

	private String getSHA(String password) { 

		try{

			MessageDigest md = MessageDigest.getInstance("SHA1");
			// getBytes() uses the platform default charset, so the digest of non-ASCII passwords
			// can depend on the JVM's settings.
			md.update(password.getBytes());
			byte[] output = md.digest();

			return bytesToHex(output);  

		} catch (Exception e){

			// Any failure, such as the algorithm being unavailable, is printed, and an empty
			// string is returned in place of a hash.
			System.out.println("Exception: "+e);
			return "";
		}
	}
}
