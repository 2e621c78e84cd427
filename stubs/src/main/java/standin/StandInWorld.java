// Stand-in for Paper's server API: the one world, "world", holding spawned entities.
package standin;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.IntStream;
import org.bukkit.*;
import org.bukkit.entity.*;

/**
 * Keeps spawned mobs in a list; unlike Paper, a player standing nearby never makes a chunk count
 * as loaded.
 */
final class StandInWorld implements World {
    private record Mob(EntityType getType, Location getLocation) implements Entity {}

    private final List<Entity> entities = new CopyOnWriteArrayList<>();

    @Override public String getName() { return "world"; }
    @Override public int getEntityCount() { return entities.size(); }
    @Override public List<Entity> getEntities() { return List.copyOf(entities); }

    // The spawn chunk plus every chunk holding an entity.
    @Override
    public Chunk[] getLoadedChunks() {
        Set<Chunk> chunks = new LinkedHashSet<>(List.of(new Chunk(this, 0, 0)));
        for (Entity e : entities) chunks.add(new Chunk(this, e.getLocation().getBlockX() >> 4, e.getLocation().getBlockZ() >> 4));
        return chunks.toArray(new Chunk[0]);
    }

    void spawn(EntityType type, int count, int x, int z) {
        entities.addAll(IntStream.range(0, count).mapToObj(i -> new Mob(type, new Location(this, x + 0.5, 64, z + 0.5))).toList());
    }
}
