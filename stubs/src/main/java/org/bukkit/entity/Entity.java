// Stand-in for Paper's server API: something living or lying in a world.
package org.bukkit.entity;

import org.bukkit.Location;

public interface Entity {
    EntityType getType();
    Location getLocation();
}
