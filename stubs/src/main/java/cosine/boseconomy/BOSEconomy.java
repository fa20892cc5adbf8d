/* Stand-in for the BOSEconomy plug-in (not served by any registry here): keeps each player's balance by name. */
package cosine.boseconomy;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;

public class BOSEconomy extends JavaPlugin {
	private final String moneyName;
	private final String moneyNamePlural;
	private final Map<String, Double> balances = new HashMap<>();

	public BOSEconomy(String moneyName, String moneyNamePlural) {
		this.moneyName = moneyName;
		this.moneyNamePlural = moneyNamePlural;
	}

	public String getMoneyName() {
		return moneyName;
	}

	public String getMoneyNamePlural() {
		return moneyNamePlural;
	}

	public double getPlayerMoneyDouble(String name) {
		return balances.getOrDefault(name, 0.0);
	}

	/** Adds a negative amount to take money away; false, and nothing changes, when mustBeOnline and the player is not. */
	public boolean addPlayerMoney(String name, double amount, boolean mustBeOnline) {
		if (mustBeOnline && getServer().getPlayer(name) == null) {
			return false;
		}
		balances.merge(name, amount, Double::sum);
		return true;
	}
}
