// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.command;

public interface CommandSender {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);
}
