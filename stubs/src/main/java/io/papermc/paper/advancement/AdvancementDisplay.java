// Stand-in for Paper's server API: how an advancement is shown.
package io.papermc.paper.advancement;

import net.kyori.adventure.text.Component;

public interface AdvancementDisplay {
    Component title();
}
