// Stand-in of the Bukkit API, not Minecraft: what DiscordChat calls.
package org.bukkit.advancement;

import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();

    AdvancementDisplay getDisplay();
}
