/*
 * Stand-in for the game server, the host that loads a plug-in; it is no game server. It does the host's part
 * and no more: reads the plug-in's plugin.yml, creates the class that main: names, registers its commands and
 * permission defaults, loads the BOSEconomy stand-in first when started with --economy <singular> <plural>,
 * enables the plug-ins, carries out console lines until "stop" or the end of input, and disables them.
 */
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

import cosine.boseconomy.BOSEconomy;

public class StandInServer implements Server {
	private record Registered(JavaPlugin plugin, Command command, String usage) {
	}

	private final Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
	private final Map<String, Registered> commands = new HashMap<>();
	private final Map<String, Boolean> permissionDefaults = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final CommandSender console = message -> System.out.println("[console] " + message);
	private BOSEconomy economy;

	@SuppressWarnings("unchecked")
	public StandInServer(String... options) throws Exception {
		Bukkit.setServer(this);
		if (options.length == 3 && options[0].equals("--economy")) {
			economy = new BOSEconomy(options[1], options[2]);
			plugins.put("BOSEconomy", economy);
		}
		Map<String, Object> description;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((name, command) ->
				commands.put(name.toLowerCase(), new Registered(plugin, new Command(name), String.valueOf(command.get("usage")))));
		((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((name, permission) ->
				permissionDefaults.put(name, Boolean.TRUE.equals(permission.get("default"))));
		plugins.put((String) description.get("name"), plugin);
		plugins.values().forEach(JavaPlugin::onEnable);
	}

	@Override
	public PluginManager getPluginManager() {
		return plugins::get;
	}

	@Override
	public Player getPlayer(String name) {
		// Exact name lookup in any case; Bukkit's Server.getPlayer also falls back to an online
		// player whose name starts with the given text, which this one does not.
		return players.get(name);
	}

	/** Carries out one console line (see the README); false once it was "stop". */
	public boolean handle(String line) {
		String[] words = line.trim().split("\\s+");
		Player player = words.length > 1 ? players.get(words[1]) : null;
		try {
			switch (words[0]) {
			case "stop":
				List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
				Collections.reverse(enabled);
				enabled.forEach(JavaPlugin::onDisable);
				return false;
			case "join":
				// Each join builds a new Player with an empty inventory and no permission
				// overrides, unlike a game server, which restores a returning player's saved
				// inventory.
				players.put(words[1], new Player(words[1], permissionDefaults));
				break;
			case "quit":
				players.remove(words[1]);
				break;
			case "give":
				String item = words[2];
				Material material = item.matches("\\d+") ? Material.getMaterial(Integer.parseInt(item)) : Material.matchMaterial(item);
				player.getInventory().addItem(new ItemStack(material, Integer.parseInt(words[3])));
				break;
			case "money":
				economy.addPlayerMoney(words[1], Double.parseDouble(words[2]), false);
				break;
			case "perm":
				player.setPermission(words[2], Boolean.parseBoolean(words[3]));
				break;
			case "inv":
				System.out.println(player.getName() + ": " + player.getInventory()
						+ (economy == null ? "" : "; balance " + economy.getPlayerMoneyDouble(player.getName())));
				break;
			default:
				if (words[0].startsWith("/")) {
					command(console, words, 0);
				} else if (players.containsKey(words[0]) && words[1].startsWith("/")) {
					command(players.get(words[0]), words, 1);
				} else {
					System.out.println("Unknown line: " + line);
				}
			}
		} catch (RuntimeException e) {
			System.out.println("Could not carry out: " + line + " (" + e + ")");
		}
		return true;
	}

	private void command(CommandSender sender, String[] words, int at) {
		String label = words[at].substring(1);
		Registered registered = commands.get(label.toLowerCase());
		if (registered == null) {
			sender.sendMessage("Unknown command");
			return;
		}
		try {
			if (!registered.plugin().onCommand(sender, registered.command(), label, Arrays.copyOfRange(words, at + 1, words.length))) {
				for (String usage : registered.usage().replace("<command>", label).split("\n")) {
					sender.sendMessage(usage);
				}
			}
		} catch (Throwable e) {
			sender.sendMessage("An internal error occurred while attempting to perform this command");
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(args);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
		} while (server.handle(line == null ? "stop" : line));
	}
}
