// Stand-in for Paper's server API: a position in a world.
package org.bukkit;

public record Location(World getWorld, double getX, double getY, double getZ) {
    // Block coordinates round down: -0.5 is block -1.
    public int getBlockX() { return (int) Math.floor(getX); }
    public int getBlockZ() { return (int) Math.floor(getZ); }
}
