// Stand-in of the Bukkit API, not Minecraft: only the members that DiscordChat calls.
package org.bukkit.advancement;

public interface AdvancementDisplay {
    String getTitle();

    String getDescription();
}
