// Stand-in of a Bukkit server's console: loads the plug-in from plugin.yml and runs the lines typed at it (see the README).
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandInServer implements Server {
	private final PluginManager pluginManager = new PluginManager();
	private final ServicesManager servicesManager = new ServicesManager();
	private final Economy economy = new Economy();
	private final Permission permission = new Permission();
	private final Map<String, Player> players = new HashMap<String, Player>();
	private final Set<Player> online = new LinkedHashSet<Player>();
	private final CommandSender console = new CommandSender() {
		public String getName() {
			return "CONSOLE";
		}

		public void sendMessage(String message) {
			for (String line : message.split("\n")) System.out.println("[CONSOLE] " + ChatColor.stripColor(line));
		}
	};
	private final YamlConfiguration description;
	private final JavaPlugin plugin;

	/** Loads the plug-in in a class loader of its own, as a server does, and enables it. */
	public StandInServer() throws Exception {
		Bukkit.setServer(this);
		servicesManager.register(Economy.class, economy);
		servicesManager.register(Permission.class, permission);
		URL pluginYml = StandInServer.class.getClassLoader().getResource("plugin.yml");
		description = YamlConfiguration.loadConfiguration(pluginYml.openStream());
		String main = description.getString("main");
		ClassLoader loader = new PluginClassLoader(new URL(pluginYml, "."), main.substring(0, main.lastIndexOf('.') + 1));
		plugin = (JavaPlugin) loader.loadClass(main).getDeclaredConstructor().newInstance();
		plugin.init(this, new PluginDescriptionFile(description.getString("version")), new File("plugins", description.getString("name")));
		plugin.onEnable();
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				if (!server.run(line)) return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		server.run("stop");
	}

	/** Runs one console line; false once the server has stopped. */
	public boolean run(String line) throws Exception {
		String[] words = line.trim().split("\\s+");
		if (line.startsWith("/")) {
			command(console, line);
		} else if (words.length > 1 && words[1].startsWith("/")) {
			command(player(words[0]), line.substring(line.indexOf('/')));
		} else if (words[0].equals("join") && words.length == 2) {
			online.add(player(words[1]));
			pluginManager.callEvent(new PlayerJoinEvent(player(words[1])));
		} else if (words[0].equals("perm") && words.length == 3) {
			permission.grant(words[1], words[2]);
		} else if (words[0].equals("money") && words.length == 3) {
			economy.depositPlayer(words[1], Double.parseDouble(words[2]));
			System.out.println(words[1] + ": balance " + economy.getBalance(words[1]));
		} else if (words[0].equals("give") && words.length == 4) {
			String[] item = (words[2] + ":0").split(":");
			player(words[1]).getInventory().addItem(new ItemStack(Integer.parseInt(item[0]), Integer.parseInt(words[3]), Short.parseShort(item[1])));
		} else if (words[0].equals("inv") && words.length == 2) {
			System.out.println(words[1] + ": " + player(words[1]).getInventory() + "; balance " + economy.getBalance(words[1]));
		} else if (words[0].equals("stop")) {
			plugin.onDisable();
			return false;
		} else if (!words[0].isEmpty()) {
			System.out.println("Lines: join NAME, perm NAME NODE, money NAME AMOUNT, give NAME ID[:DATA] AMOUNT, inv NAME, [NAME] /COMMAND ARGS, stop");
		}
		return true;
	}

	/** A command that plugin.yml declares goes to the plug-in; on false, the sender gets its usage; on an error, the console its trace. */
	private void command(CommandSender sender, String text) {
		String[] words = text.substring(1).trim().split("\\s+");
		// Only names declared under commands in plugin.yml are matched, not aliases, unlike
		// Bukkit, which also dispatches declared aliases.
		String label = words[0].toLowerCase();
		try {
			if (!description.contains("commands." + label)) {
				sender.sendMessage("Unknown command");
			} else if (!plugin.onCommand(sender, new Command(label), label, Arrays.copyOfRange(words, 1, words.length))) {
				// The usage is sent as written, whereas Bukkit first replaces <command> in it with
				// the label.
				sender.sendMessage(description.getString("commands." + label + ".usage"));
			}
		} catch (RuntimeException e) {
			e.printStackTrace(System.out);
			sender.sendMessage("An internal error occurred while running /" + label);
		}
	}

	private Player player(String name) {
		// A name gets a player the first time it is typed, without joining, so commands can come
		// from players that are not online; on a Bukkit server only connected players send
		// commands.
		if (!players.containsKey(name)) players.put(name, new Player(name));
		return players.get(name);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public ServicesManager getServicesManager() {
		return servicesManager;
	}

	public CommandSender getConsoleSender() {
		return console;
	}

	public Collection<Player> getOnlinePlayers() {
		return online;
	}

	/** Loads the plug-in's own package itself and the rest through the server's class loader. */
	private static class PluginClassLoader extends URLClassLoader {
		private final String pluginPackage;

		PluginClassLoader(URL root, String pluginPackage) {
			super(new URL[] { root }, StandInServer.class.getClassLoader());
			this.pluginPackage = pluginPackage;
		}

		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				if (loaded == null && name.startsWith(pluginPackage)) loaded = findClass(name);
				return loaded != null ? loaded : super.loadClass(name, resolve);
			}
		}
	}
}
