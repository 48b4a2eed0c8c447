// Stand-in of the Bukkit API, not Minecraft: only the members that DiscordChat calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
