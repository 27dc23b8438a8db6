// The start command's example: does the server's part for SPfBFunctions and no more. It is no plug-in code
// and stays out of the jar. It builds a stand-in server (see stubs/org/bukkit) with a world and a player,
// loads the plug-in from plugin.yml, then calls Funcs as another plug-in would.
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.telritec.SPfBFunctions.Funcs;

public class ExampleServer
{
	// Reads plugin.yml from the classpath, creates the main class it names, registers it under its name and enables it
	public static JavaPlugin load(Server server) throws Exception
	{
		Map<String, String> description = new HashMap<String, String>();
		try(BufferedReader reader = new BufferedReader(new InputStreamReader(ExampleServer.class.getResourceAsStream("/plugin.yml"), "UTF-8")))
		{
			for(String line; (line = reader.readLine()) != null; )
			{
				if(line.contains(":")) description.put(line.substring(0, line.indexOf(':')).trim(), line.substring(line.indexOf(':') + 1).trim());
			}
		}
		
		JavaPlugin plugin = (JavaPlugin) Class.forName(description.get("main")).getDeclaredConstructor().newInstance();
		server.getPluginManager().register(description.get("name"), plugin);
		plugin.onEnable();
		return plugin;
	}
	
	public static void main(String[] args) throws Exception
	{
		World world = new World("world");
		Server server = new Server(world);
		Player player = new Player(server, "Steve", new Location(world, 12.5, 64.0, -7.3, 90.0f, 0.0f), new InetSocketAddress(InetAddress.getLoopbackAddress(), 25565));
		load(server);
		
		Funcs funcs = new Funcs();
		funcs.setWarp(player, "Marktplatz");
		player.teleport(new Location(world, 0.0, 70.0, 0.0, 0.0f, 0.0f));
		funcs.listWarps(player);
		funcs.warp(player, "Marktplatz");
		System.out.println(player.getName() + " steht jetzt bei " + player.getLocation().getBlockX() + ", " + player.getLocation().getBlockY() + ", " + player.getLocation().getBlockZ());
	}
}
