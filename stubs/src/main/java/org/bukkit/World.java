// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit;

import java.util.Collection;
import java.util.function.Predicate;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;

public interface World {
    String getName();

    NamespacedKey getKey();

    Chunk[] getLoadedChunks();

    boolean isChunkLoaded(int x, int z);

    /** Loads the chunk when it is not loaded. */
    Chunk getChunkAt(int x, int z);

    Block getBlockAt(Location location);

    /** Valid entities inside the box of the given half-sizes around the location that pass the filter. */
    Collection<Entity> getNearbyEntities(Location location, double x, double y, double z, Predicate<Entity> filter);
}
