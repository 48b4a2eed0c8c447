// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.event;

/** Handlers run in this order; MONITOR last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
