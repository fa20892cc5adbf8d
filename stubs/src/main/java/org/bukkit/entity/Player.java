/* Stand-in for the Bukkit API's Player: an online player, their permissions and their inventory. */
package org.bukkit.entity;

import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;

public class Player implements CommandSender {
	private final String name;
	private final Map<String, Boolean> permissionDefaults;
	private final Map<String, Boolean> permissions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final PlayerInventory inventory = new PlayerInventory();

	/** permissionDefaults: what the plug-ins' plugin.yml gives each permission by default. */
	public Player(String name, Map<String, Boolean> permissionDefaults) {
		this.name = name;
		this.permissionDefaults = permissionDefaults;
	}

	public String getName() {
		return name;
	}

	public boolean hasPermission(String permission) {
		return permissions.getOrDefault(permission, permissionDefaults.getOrDefault(permission, false));
	}

	/** Overrides the default of one permission for this player. */
	public void setPermission(String permission, boolean value) {
		permissions.put(permission, value);
	}

	public PlayerInventory getInventory() {
		return inventory;
	}

	@Override
	public void sendMessage(String message) {
		System.out.println("[" + name + "] " + message);
	}
}
