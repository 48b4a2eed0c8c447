// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();

    boolean isCancelled();
}
