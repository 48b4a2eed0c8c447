// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
