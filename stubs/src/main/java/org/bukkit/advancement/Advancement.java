// Stand-in for Paper's server API: an advancement; a hidden one has no display.
package org.bukkit.advancement;

import io.papermc.paper.advancement.AdvancementDisplay;
import org.bukkit.NamespacedKey;

public interface Advancement {
    NamespacedKey getKey();
    AdvancementDisplay getDisplay();
}
