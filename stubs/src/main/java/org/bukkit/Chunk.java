// Stand-in for Paper's server API: a 16x16 column of a world.
package org.bukkit;

public record Chunk(World getWorld, int getX, int getZ) {}
