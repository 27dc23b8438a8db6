/*
 * Tests the Funcs jobs end to end. Each test builds a server with two worlds and two joined
 * players, resets the database tables, calls Funcs, then checks one of four things: player
 * positions, the messages each Player keeps, rows read back through JDBC, or text printed to
 * System.out. The connection in db is opened once and shared by the sql and row helpers. Funcs
 * must reach the same database, because tests write rows with sql and expect Funcs to read them.
 * Field initialisers run in declaration order, so the worlds must exist before server, and server
 * before the players join it.
 */
package org.telritec.SPfBFunctions;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.ExampleServer;

// The jobs of Funcs against the real MariaDB (schema.sql loaded) and the Bukkit stand-in of stubs/
class FuncsTest
{
	/**
	 * Shared by every test of the class; sql and row prepare all their statements on it.
	 */
	static Connection db;
	World world = new World("world");
	World nether = new World("nether");
	/**
	 * Both worlds go to Server, so code that walks the server's worlds reaches nether too, as the
	 * riftTime test checks.
	 */
	Server server = new Server(world, nether);
	/**
	 * The Player constructor joins the server, so steve and alex are online in that order;
	 * listPlayers later prints "Steve, Alex". Steve's 10.7, 64.0, -3.2 floors to block 10, 64, -4,
	 * the spot many tests expect after a failed teleport.
	 */
	Player steve = join("Steve", new Location(world, 10.7, 64.0, -3.2, 90.0f, 0.0f));
	Player alex = join("Alex", new Location(world, 0.0, 70.0, 0.0, 0.0f, 0.0f));
	/**
	 * JUnit makes a new test instance per test method by default, so worlds, players, their
	 * messages and this Funcs start fresh each time.
	 */
	Funcs funcs = new Funcs();
	
	/**
	 * Runs once before any test, so the connection exists before the first clearTables.
	 */
	@BeforeAll
	static void connect() throws Exception
	{
		db = DriverManager.getConnection("jdbc:mysql://localhost:3306/minecraft?user=minecraft&password=");
	}
	
	@BeforeEach
	void clearTables() throws Exception
	{
		// Runs before every test so rows from one test never reach the next. Table names are
		// concatenated because a placeholder cannot stand for a table name.
		for(String table : new String[] {"homes", "warps", "waypoints", "reg", "users", "ip", "blocked_commands"}) sql("DELETE FROM " + table);
		// Only guest survives, since tests expect it as the default group and as the group of a
		// newly inserted user; member and admin groups inserted by tests are dropped.
		sql("DELETE FROM groups WHERE name <> ?", "guest");
		// The permission tests append to guest's commands, and the flag tests expect guest unable
		// to modify the world, so both are reset.
		sql("UPDATE groups SET commands = ?, canmodifyworld = 0 WHERE name = ?", "", "guest");
		// configNodeIsReadFromTheDatabase sets debug to 2; this puts it back.
		sql("UPDATE config SET value = 0 WHERE node = ?", "debug");
	}
	
	Player join(String name, Location location)
	{
		// Every player gets the loopback address, which the setIP test expects to find stored as
		// 127.0.0.1.
		return new Player(server, name, location, new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565));
	}
	
	static void sql(String sql, Object... values) throws Exception
	{
		try(PreparedStatement statement = db.prepareStatement(sql))
		{
			// JDBC parameter indexes start at 1, hence i + 1. Any SQLException goes up and fails
			// the test; try-with-resources still closes the statement.
			for(int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
			statement.executeUpdate();
		}
	}
	
	// The first column of the first row, or null
	static String row(String sql, Object... values) throws Exception
	{
		try(PreparedStatement statement = db.prepareStatement(sql))
		{
			for(int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
			ResultSet result = statement.executeQuery();
			// The ResultSet closes with the statement, so the value is read inside the try.
			// Numeric columns come back as text, e.g. online as "1".
			return result.next() ? result.getString(1) : null;
		}
	}
	
	static String console(Runnable call)
	{
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The auto-flushing stream makes sure everything printed is in the buffer before toString.
		// Player.sendMessage also prints, so messages sent during the call are captured as well.
		System.setOut(new PrintStream(printed, true));
		try { call.run(); }
		finally { System.setOut(out); }
		return printed.toString();
	}
	
	static void assertAt(Player player, World world, int x, int y, int z)
	{
		assertSame(world, player.getWorld());
		// Block coordinates floor the doubles, so -3.2 becomes -4, not -3.
		assertArrayEquals(new int[] {x, y, z}, new int[] {player.getLocation().getBlockX(), player.getLocation().getBlockY(), player.getLocation().getBlockZ()});
	}
	
	// Job 0
	@Test
	void startLoadsThePluginFromPluginYml() throws Exception
	{
		// load returns the plug-in it enabled, and assertSame proves the manager holds that very
		// instance under the name from plugin.yml.
		assertSame(ExampleServer.load(server), server.getPluginManager().getPlugin("SPfBFunctions"));
		assertTrue(server.getPluginManager().getPlugin("SPfBFunctions") instanceof SPfBFunctions);
		// guest is the only group clearTables leaves.
		assertEquals("guest", funcs.getDefaultGroup());
	}
	
	// Job 1: the second setHome updates the stored row
	@Test
	void homeTeleportsToTheStoredBlockAndYaw()
	{
		assertTrue(funcs.setHome(steve));
		steve.teleport(new Location(world, 5.2, 80.0, 5.9, 45.0f, 0.0f));
		// The second setHome must replace the first row: home has to restore 5.2, 80.0, 5.9,
		// floored to 5, 80, 5, with yaw 45.
		assertTrue(funcs.setHome(steve));
		steve.teleport(new Location(world, 0.0, 90.0, 0.0, 0.0f, 0.0f));
		funcs.home(steve);
		assertAt(steve, world, 5, 80, 5);
		assertEquals(45.0f, steve.getLocation().getYaw());
	}
	
	@Test
	void withoutHomeThePlayerStaysAndGetsNoMessage()
	{
		// No home row exists after clearTables, so Steve stays at his joining block and nothing is
		// sent.
		funcs.home(steve);
		assertAt(steve, world, 10, 64, -4);
		assertTrue(steve.getMessages().isEmpty());
	}
	
	// Job 2
	@Test
	void spawnIsThreeBlocksAboveTheSetSpawn()
	{
		assertTrue(funcs.setSpawn(steve));
		steve.teleport(new Location(world, 0.0, 90.0, 0.0, 0.0f, 0.0f));
		funcs.spawn(steve);
		// setSpawn took block 10, 64, -4; spawn puts Steve three blocks higher at y 67, while the
		// world's own spawn stays at 64.
		assertAt(steve, world, 10, 67, -4);
		assertEquals(64, world.getSpawnLocation().getBlockY());
	}
	
	// Job 3
	@Test
	void warpsAreSetListedUsedAndDeleted()
	{
		assertTrue(funcs.setWarp(steve, "Markt"));
		steve.teleport(new Location(world, 1.0, 50.0, 1.0, 0.0f, 0.0f));
		assertTrue(funcs.setWarp(steve, "Hafen"));
		funcs.listWarps(steve);
		funcs.warp(steve, "Markt");
		assertAt(steve, world, 10, 64, -4);
		// listWarps sends one line per warp, in the order set. A successful warp sends the bare
		// warp name without the [SYSTEM] prefix.
		assertEquals(Arrays.asList("\u00A76[SYSTEM] Markt", "\u00A76[SYSTEM] Hafen", "Markt"), steve.getMessages());
		
		assertTrue(funcs.deleteWarp(steve, "Markt"));
		steve.teleport(new Location(world, 1.0, 50.0, 1.0, 0.0f, 0.0f));
		funcs.warp(steve, "Markt");
		assertAt(steve, world, 1, 50, 1);
		// After deletion the warp fails, Steve stays at 1, 50, 1, and the fourth message is the
		// not-found notice.
		assertEquals("\u00A76[SYSTEM] Warppunkt 'Markt' existiert nicht.", steve.getMessages().get(3));
	}
	
	// Job 4
	@Test
	void waypointsAreSetUsedListedAndDeleted()
	{
		assertTrue(funcs.setWaypoint(steve, "Mine"));
		steve.teleport(new Location(world, 0.0, 90.0, 0.0, 0.0f, 0.0f));
		funcs.getWaypoint(steve, "Mine");
		assertAt(steve, world, 10, 64, -4);
		// With null, the caller's own waypoints are listed, each prefixed by its world's name.
		funcs.listWaypoints(steve, null);
		assertTrue(funcs.deleteWaypoint(steve, "Mine"));
		funcs.getWaypoint(steve, "Mine");
		// A successful getWaypoint sends nothing, so only the list line and the later not-found
		// notice are kept.
		assertEquals(Arrays.asList("\u00A76[SYSTEM] world: Mine", "\u00A76[SYSTEM] Wegpunkt Mine auf Welt world nicht gefunden."), steve.getMessages());
	}
	
	@Test
	void waypointsOfAnotherWorldOrOfAPlayerNotInTheDatabaseAreNotFound()
	{
		funcs.setWaypoint(alex, "Haus");
		alex.teleport(new Location(nether, 3.0, 40.0, 3.0, 0.0f, 0.0f));
		// Waypoints are looked up per world: Haus was set in world, so from nether it is not found
		// and Alex stays at 3, 40, 3.
		funcs.getWaypoint(alex, "Haus");
		assertAt(alex, nether, 3, 40, 3);
		assertEquals("\u00A76[SYSTEM] Wegpunkt Haus auf Welt nether nicht gefunden.", alex.getMessages().get(0));
		
		// Alex has no users row yet, so listing his waypoints sends Steve nothing. After
		// insertPlayer the same call finds Haus.
		funcs.listWaypoints(steve, "Alex");
		assertTrue(steve.getMessages().isEmpty());
		funcs.insertPlayer(alex);
		funcs.listWaypoints(steve, "Alex");
		assertEquals(Arrays.asList("\u00A76[SYSTEM] world: Haus"), steve.getMessages());
	}
	
	// Job 5
	@Test
	void accountsRegisterLogInOutChangePasswordAndRemove() throws Exception
	{
		funcs.insertPlayer(steve);
		funcs.setGroup("Steve", "member");
		assertTrue(funcs.register(steve, "geheim", "geheim"));
		// The stored password is a fixed 40-character hex string, not the plain password. Any
		// change in how passwords are stored breaks this assertion.
		assertEquals("90402C05698C8AD0FC159F0D4A9B709C85E917EF", row("SELECT password FROM reg WHERE name = ?", "Steve"));
		// register also leaves the player logged in.
		assertTrue(funcs.isRegistered(steve) && funcs.isLoggedIn(steve));
		funcs.setOnline(steve, 1);
		// logout clears the online flag set just before.
		assertTrue(funcs.logout(steve));
		assertEquals("0", row("SELECT online FROM users WHERE name = ?", "Steve"));
		assertFalse(funcs.isLoggedIn(steve));
		assertTrue(funcs.login(steve, "geheim"));
		// changePassword needs the current password and the new one twice; afterwards login
		// succeeds with the new one.
		assertTrue(funcs.changePassword(steve, "geheim", "neu", "neu"));
		assertTrue(funcs.login(steve, "neu"));
		assertTrue(funcs.removeReg("Steve"));
		assertFalse(funcs.isRegistered(steve));
		// removeReg also puts the user back into the default group guest.
		assertEquals("guest", funcs.getGroup("Steve"));
	}
	
	@Test
	void wrongPasswordsAreRefused()
	{
		// The confirmation differs only in case, yet registration is refused and nothing is
		// stored.
		assertFalse(funcs.register(steve, "geheim", "Geheim"));
		assertFalse(funcs.isRegistered(steve));
		funcs.register(steve, "geheim", "geheim");
		funcs.logout(steve);
		assertFalse(funcs.login(steve, "falsch"));
		assertFalse(funcs.isLoggedIn(steve));
		assertFalse(funcs.changePassword(steve, "falsch", "neu", "neu"));
		// The failed login and password change leave the original password valid.
		assertTrue(funcs.login(steve, "geheim"));
	}
	
	// Job 6
	@Test
	void playerRecordsHoldGroupOnlineFlagAndIp() throws Exception
	{
		assertFalse(funcs.isInDatabase(steve));
		assertTrue(funcs.insertPlayer(steve));
		assertTrue(funcs.isInDatabase(steve));
		// A new user row gets the default group.
		assertEquals("guest", row("SELECT groups FROM users WHERE name = ?", "Steve"));
		funcs.setOnline(steve, 1);
		assertEquals("1", row("SELECT online FROM users WHERE name = ?", "Steve"));
		funcs.setIP(steve);
		long datum = Long.parseLong(row("SELECT datum FROM ip WHERE name = ? AND ip = ?", "Steve", "127.0.0.1"));
		// datum holds seconds, so it is compared with currentTimeMillis / 1000 within a 60-second
		// margin.
		assertTrue(Math.abs(System.currentTimeMillis() / 1000L - datum) < 60);
	}
	
	// Job 7
	@Test
	void groupsInheritAndCarryPrefixes() throws Exception
	{
		// admin inherits member, which inherits guest. getGroups walks that chain from the user's
		// own group down; getServerGroups lists guest first as one comma-separated string.
		sql("INSERT INTO groups (name, commands, inheritedgroups, prefix) VALUES ('member', '', 'guest', '[M]'), ('admin', '', 'member', '[A]')");
		funcs.insertPlayer(steve);
		sql("UPDATE users SET prefix = ? WHERE name = ?", "[S]", "Steve");
		assertTrue(funcs.setGroup("Steve", "admin"));
		assertEquals("admin", funcs.getGroup("Steve"));
		assertEquals("guest", funcs.getDefaultGroup());
		assertArrayEquals(new String[] {"admin", "member", "guest"}, funcs.getGroups("Steve"));
		assertEquals("guest,member,admin", funcs.getServerGroups());
		// Group names match regardless of case, and inherited groups count: Steve, in admin, is in
		// MEMBER.
		assertTrue(funcs.isInGroup(steve, "MEMBER"));
		assertFalse(funcs.isInGroup("Steve", "mod"));
		assertEquals("[M]", funcs.getGroupPrefix("member"));
		// The user prefix comes from the users row, apart from any group prefix.
		assertEquals("[S]", funcs.getUserPrefix("Steve"));
	}
	
	// Job 8
	@Test
	void flagsComeFromUserAndGroups() throws Exception
	{
		sql("INSERT INTO groups (name, commands, inheritedgroups, canmodifyworld) VALUES ('member', '', 'guest', 1)");
		funcs.insertPlayer(steve);
		funcs.insertPlayer(alex);
		funcs.setGroup("Steve", "member");
		sql("UPDATE users SET admin = 1 WHERE name = ?", "Steve");
		// isAdmin comes from the users row's admin column; canModifyWorld comes from member's
		// canmodifyworld = 1.
		assertTrue(funcs.isAdmin(steve) && funcs.canModifyWorld(steve));
		assertFalse(funcs.isAdmin(alex) || funcs.canModifyWorld("Alex") || funcs.ignoresRestrictions(steve));
		// Herobrine has no users row, and each lookup answers false rather than failing.
		assertFalse(funcs.canModifyWorld("Herobrine") || funcs.isInGroup("Herobrine", "guest") || funcs.canUseCommand("Herobrine", "home.go"));
		assertTrue(funcs.groupCanModifyWorld("member"));
		assertFalse(funcs.groupCanModifyWorld("guest"));
		sql("UPDATE users SET ignoresrestrictions = 1 WHERE name = ?", "Steve");
		assertTrue(funcs.ignoresRestrictions(steve));
	}
	
	// Job 9
	@Test
	void commandPermissionsMatchWildcardsFullNodesAndInheritedGroups() throws Exception
	{
		sql("INSERT INTO groups (name, commands, inheritedgroups) VALUES ('member', 'list.players', 'guest')");
		sql("UPDATE groups SET commands = ? WHERE name = ?", "spawn.go", "guest");
		funcs.insertPlayer(steve);
		funcs.insertPlayer(alex);
		funcs.setGroup("Steve", "member");
		// User commands are entries separated by a comma and CRLF. A trailing .* grants every node
		// below that prefix.
		sql("UPDATE users SET commands = ? WHERE name = ?", "warp.*,\r\nhome.set.*,\r\nmsg.send", "Steve");
		// A lone * grants every command.
		sql("UPDATE users SET commands = ? WHERE name = ?", "*", "Alex");
		assertTrue(funcs.canUseCommand(alex, "ban.player"));
		assertTrue(funcs.canUseCommand(steve, "warp.set.own"));
		assertTrue(funcs.canUseCommand(steve, "home.set.bed"));
		assertTrue(funcs.canUseCommand(steve, "msg.send"));
		// spawn.go is granted through guest, inherited by member.
		assertTrue(funcs.canUseCommand(steve, "spawn.go"));
		assertFalse(funcs.canUseCommand(steve, "ban.player"));
		// home.set.* grants only nodes under home.set, so home.go is refused.
		assertFalse(funcs.canUseCommand(steve, "home.go"));
		// Found in member's commands despite the different case.
		assertTrue(funcs.isPermissionSet("LIST.players"));
		assertFalse(funcs.isPermissionSet("ban.player"));
	}
	
	@Test
	void blockedCommandsAreNotLogged() throws Exception
	{
		funcs.insertPlayer(steve);
		sql("INSERT INTO blocked_commands (command) VALUES (?)", "login");
		// Each check prints name and node, whether granted or not. A node whose first part is
		// listed in blocked_commands, such as login.password for login, prints nothing.
		assertEquals("Steve: home.go" + System.lineSeparator(), console(() -> funcs.canUseCommand("Steve", "home.go")));
		assertEquals("", console(() -> funcs.canUseCommand("Steve", "login.password")));
	}
	
	@Test
	void isPermissionSetFindsAPermissionBesideAnother()
	{
		funcs.insertPlayer(steve);
		funcs.addUserPermission("Steve", "warp.use");
		funcs.addUserPermission("Steve", "home.set");
		// home.set sits after warp.use and the separator, so it is found only if every entry is
		// examined, not just the first.
		assertTrue(funcs.isPermissionSet("HOME.set"));
	}
	
	// Job 10
	@Test
	void permissionsOfUsersAndGroupsAreAddedAndRemoved() throws Exception
	{
		funcs.insertPlayer(steve);
		funcs.addUserPermission("Steve", "home.set");
		funcs.addUserPermission("Steve", "warp.use");
		funcs.addUserPermission("Steve", "home");
		// Each addition is appended after a comma and CRLF, with no separator before the first
		// entry.
		assertEquals("home.set,\r\nwarp.use,\r\nhome", row("SELECT commands FROM users WHERE name = ?", "Steve"));
		funcs.removeUserPermission("Steve", "home");
		// Removing the last entry also drops the separator before it.
		assertEquals("home.set,\r\nwarp.use", row("SELECT commands FROM users WHERE name = ?", "Steve"));
		funcs.addGroupPermission("guest", "spawn.go");
		funcs.addGroupPermission("guest", "list.players");
		funcs.addGroupPermission("guest", "msg.send");
		funcs.removeGroupPermission("guest", "list.players");
		assertEquals("spawn.go,\r\nmsg.send", row("SELECT commands FROM groups WHERE name = ?", "guest"));
	}
	
	@Test
	void removingTheFirstLastOrOnlyEntryKeepsTheOthersSeparated() throws Exception
	{
		funcs.insertPlayer(steve);
		for(String permission : new String[] {"warp.use", "home.set", "msg.send"}) funcs.addUserPermission("Steve", permission);
		funcs.removeUserPermission("Steve", "warp.use");
		// Removing the first entry drops the separator after it.
		assertEquals("home.set,\r\nmsg.send", row("SELECT commands FROM users WHERE name = ?", "Steve"));
		funcs.removeUserPermission("Steve", "msg.send");
		funcs.removeUserPermission("Steve", "home.set");
		funcs.addUserPermission("Steve", "spawn.go");
		// Once the list is emptied, the next addition starts without a leading separator.
		assertEquals("spawn.go", row("SELECT commands FROM users WHERE name = ?", "Steve"));
		funcs.addGroupPermission("guest", "list.players");
		funcs.addGroupPermission("guest", "msg.send");
		funcs.removeGroupPermission("guest", "msg.send");
		assertEquals("list.players", row("SELECT commands FROM groups WHERE name = ?", "guest"));
	}
	
	// Job 11
	@Test
	void messagesAreColouredBroadcastAndListPlayers()
	{
		// &a becomes §a while &F stays unchanged, so the uppercase code is not converted.
		funcs.systemMessage(steve, "&aHallo &F");
		funcs.broadcastMessage(steve, "Neustart");
		// Sent from a player or from the server, a broadcast reaches every online player.
		funcs.broadcastMessage(server, "Jetzt");
		// listPlayers answers only the caller, with the names in join order.
		funcs.listPlayers(alex);
		assertEquals(Arrays.asList("\u00A76[SYSTEM] \u00A7aHallo &F", "\u00A76[SYSTEM] Neustart", "\u00A76[SYSTEM] Jetzt"), steve.getMessages());
		assertEquals(Arrays.asList("\u00A76[SYSTEM] Neustart", "\u00A76[SYSTEM] Jetzt", "\u00A76[SYSTEM] Steve, Alex"), alex.getMessages());
	}
	
	// Job 12: a task starts after 1 s and repeats every 5 s
	@Test
	void riftTimePinsEveryWorldUntilReplacedOrCancelled() throws Exception
	{
		// Registers SPfBFunctions first; the scheduler returns -1 and schedules nothing when given
		// no plug-in.
		ExampleServer.load(server);
		assertTrue(funcs.riftTime(server, 6000L));
		// 1500 ms covers the 1 s start delay, so both worlds must already be pinned at 6000.
		Thread.sleep(1500);
		assertEquals(6000L, world.getFullTime());
		assertEquals(6000L, nether.getFullTime());
		
		// The new call from a player replaces the running task, and its 18000 wins.
		assertTrue(funcs.riftTime(steve, 18000L));
		world.setFullTime(0L);
		Thread.sleep(1500);
		assertEquals(18000L, world.getFullTime());
		world.setFullTime(0L);
		// By now the repeat has run again five seconds after its first run and restored 18000
		// after the reset.
		Thread.sleep(5000);
		assertEquals(18000L, world.getFullTime());
		
		// Neither the first task nor the second runs after -1
		assertTrue(funcs.riftTime(server, -1L));
		world.setFullTime(0L);
		// Sleeping past a full 5 s period proves no run happened.
		Thread.sleep(5000);
		assertEquals(0L, world.getFullTime());
	}
	
	// Job 13
	@Test
	void weatherSetsStormAndDuration()
	{
		// The weather is set on the caller's world.
		funcs.setWeather(steve, 1200, true);
		assertTrue(world.hasStorm());
		assertEquals(1200, world.getWeatherDuration());
		funcs.setWeather(steve, 600, false);
		assertFalse(world.hasStorm());
	}
	
	// Job 14
	@Test
	void configNodeIsReadFromTheDatabase() throws Exception
	{
		sql("UPDATE config SET value = 2 WHERE node = ?", "debug");
		// The value is written as a number and read back as an int.
		assertEquals(2, funcs.getConfigNode("debug"));
	}
	
	// Job 15
	@Test
	void debugLogsTheLogin()
	{
		// The line is expected even though clearTables left the debug node at 0; it ends with the
		// platform's line separator.
		assertEquals("Steve hat sich eingeloggt" + System.lineSeparator(), console(() -> funcs.debug(steve)));
	}
}
