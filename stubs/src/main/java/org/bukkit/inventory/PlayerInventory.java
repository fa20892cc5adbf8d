/* Stand-in for the Bukkit API's PlayerInventory: how many of each material a player holds, without slots. */
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Material;

public class PlayerInventory {
	private final Map<Material, Integer> counts = new EnumMap<>(Material.class);

	/** True when the inventory holds at least that many of the material with that id in all. */
	public boolean contains(int materialId, int amount) {
		Material material = Material.getMaterial(materialId);
		return material != null && counts.getOrDefault(material, 0) >= amount;
	}

	public void addItem(ItemStack stack) {
		counts.merge(stack.type, stack.amount, Integer::sum);
	}

	/** Takes away up to the stack's amount of its material. */
	public void removeItem(ItemStack stack) {
		int left = counts.getOrDefault(stack.type, 0) - stack.amount;
		if (left > 0) {
			counts.put(stack.type, left);
		} else {
			counts.remove(stack.type);
		}
	}

	/** "<count> <MATERIAL>, <count> <MATERIAL>", as the stand-in server's inv line prints it. */
	@Override
	public String toString() {
		return counts.entrySet().stream().map(e -> e.getValue() + " " + e.getKey()).collect(Collectors.joining(", "));
	}
}
