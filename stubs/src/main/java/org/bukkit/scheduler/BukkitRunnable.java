// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.scheduler;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public abstract class BukkitRunnable implements Runnable {
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, long delay, long period) {
        // Bukkit refuses rescheduling, but that is not checked here.
        return Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this, delay, period);
    }
}
