// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    String getName();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    int broadcastMessage(String message);

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    PluginCommand getPluginCommand(String name);
}
