// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.command;

public abstract class Command {
}
