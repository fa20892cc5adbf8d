/* Stand-in for the Bukkit API's Bukkit class (not served by any registry here): holds the running server. */
package org.bukkit;

public final class Bukkit {
	private static Server server;

	private Bukkit() {
	}

	public static Server getServer() {
		return server;
	}

	/** Called by the stand-in server when it starts. */
	public static void setServer(Server server) {
		Bukkit.server = server;
	}
}
