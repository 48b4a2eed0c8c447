// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.event;

public interface Listener {
}
