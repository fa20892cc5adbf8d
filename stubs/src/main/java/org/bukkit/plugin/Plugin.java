/* Stand-in for the Bukkit API's Plugin: the type a plug-in is handed around as. */
package org.bukkit.plugin;

public interface Plugin {
}
