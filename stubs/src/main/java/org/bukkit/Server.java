/* Stand-in for the Bukkit API's Server: what a plug-in asks of the host. The stand-in server implements it. */
package org.bukkit;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

public interface Server {
	PluginManager getPluginManager();

	/** The online player of that name, or null. */
	Player getPlayer(String name);
}
