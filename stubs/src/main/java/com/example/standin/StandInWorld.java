// Stand-in for the Paper server: the host's part that this plug-in needs, and no more.
package com.example.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.event.HandlerList;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

/** A world of 16×16 chunks holding entities; every block is air. */
public final class StandInWorld implements World {
    private final String name;
    private final Map<UUID, StandInEntity> entities = new LinkedHashMap<>();
    private final Map<Long, StandInChunk> chunks = new HashMap<>();
    private final Set<Long> loaded = new HashSet<>();

    StandInWorld(String name) {
        this.name = name;
    }

    private record StandInChunk(StandInWorld world, int x, int z) implements Chunk {
        @Override
        public int getX() {
            return x;
        }

        @Override
        public int getZ() {
            return z;
        }

        @Override
        public Entity[] getEntities() {
            return world.entities.values().stream()
                    .filter(entity -> entity.getLocation().getBlockX() >> 4 == x
                            && entity.getLocation().getBlockZ() >> 4 == z)
                    .toArray(Entity[]::new);
        }
    }

    private static long key(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public NamespacedKey getKey() {
        // Derives the key from the world's name; Paper sets the key when the world is created, so
        // its main world is minecraft:overworld whatever its name.
        return NamespacedKey.minecraft(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Chunk[] getLoadedChunks() {
        return loaded.stream().map(chunks::get).toArray(Chunk[]::new);
    }

    @Override
    public boolean isChunkLoaded(int x, int z) {
        return loaded.contains(key(x, z));
    }

    @Override
    public Chunk getChunkAt(int x, int z) {
        StandInChunk chunk = chunks.computeIfAbsent(key(x, z), ignored -> new StandInChunk(this, x, z));
        if (loaded.add(key(x, z))) {
            HandlerList.call(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    /** Fires the unload event while the chunk's entities are still valid, then unloads it. */
    void unloadChunk(int x, int z) {
        if (isChunkLoaded(x, z)) {
            HandlerList.call(new ChunkUnloadEvent(chunks.get(key(x, z))));
            loaded.remove(key(x, z));
        }
    }

    @Override
    public Block getBlockAt(Location location) {
        return () -> true;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location center, double dx, double dy, double dz, Predicate<Entity> filter) {
        List<Entity> found = new ArrayList<>();
        for (StandInEntity entity : entities.values()) {
            Location at = entity.getLocation();
            // Only each entity's position is tested against the box, whereas Paper tests whether
            // the entity's bounding box overlaps it, so Paper also finds entities whose position
            // lies just outside the box.
            if (entity.isValid() && Math.abs(at.getX() - center.getX()) <= dx
                    && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Adds the entity, loading the chunk it stands in. */
    void add(StandInEntity entity) {
        getChunkAt(entity.getLocation().getBlockX() >> 4, entity.getLocation().getBlockZ() >> 4);
        entities.put(entity.getUniqueId(), entity);
    }

    void remove(StandInEntity entity) {
        entities.remove(entity.getUniqueId());
    }

    StandInEntity entity(UUID id) {
        return entities.get(id);
    }

    Collection<StandInEntity> entities() {
        return entities.values();
    }
}
