// Stand-in for Paper's server API: a world and the entities in it.
package org.bukkit;

import java.util.List;
import org.bukkit.entity.Entity;

public interface World {
    String getName();
    Chunk[] getLoadedChunks();
    int getEntityCount();
    List<Entity> getEntities();
}
