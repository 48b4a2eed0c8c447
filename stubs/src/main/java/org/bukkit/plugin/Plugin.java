// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.plugin;

public interface Plugin {
}
