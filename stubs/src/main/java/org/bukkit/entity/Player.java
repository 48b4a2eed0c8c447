// Stand-in of the Bukkit API, not Minecraft: only the members that DiscordChat calls.
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
}
