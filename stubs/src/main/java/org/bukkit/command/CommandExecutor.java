// Stand-in of the Bukkit API, not Minecraft: only the members that DiscordChat calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
