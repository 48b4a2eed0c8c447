// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.advancement;

public interface AdvancementDisplay {
    String getTitle();

    String getDescription();
}
