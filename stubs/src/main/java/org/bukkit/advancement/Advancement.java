// Stand-in of the Bukkit API, not Minecraft: only the members that DiscordChat calls.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();

    AdvancementDisplay getDisplay();
}
