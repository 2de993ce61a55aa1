package com.example.aitpscontrol;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;

/**
 * Chunk-based spatial queries for mobs in loaded chunks.
 */
public final class SpatialMobQuery {

  private SpatialMobQuery() {}

  /**
   * Scans every loaded chunk with no distance filter.
   */
  public static void forEachLoadedMob(World world, Consumer<Mob> consumer) {
    for (Chunk chunk : world.getLoadedChunks()) {
      for (Entity entity : chunk.getEntities()) {
        if (entity instanceof Mob mob && entity.isValid()) {
          consumer.accept(mob);
        }
      }
    }
  }

  public static void forEachLoadedMobNear(
      World world,
      Location center,
      double radiusBlocks,
      Consumer<Mob> consumer) {
    if (radiusBlocks <= 0.0) {
      return;
    }
    // The bounds form a box with half-extent radiusBlocks on every axis, not a sphere.
    Collection<Entity> nearby =
        world.getNearbyEntities(
            center,
            radiusBlocks,
            radiusBlocks,
            radiusBlocks,
            entity -> entity instanceof Mob mob && mob.isValid());
    for (Entity entity : nearby) {
      consumer.accept((Mob) entity);
    }
  }

  /**
   * Collects mobs in chunks within Chebyshev distance {@code ceil(queryRadiusBlocks / 16)} of any
   * player, then filters by {@link #nearestPlayerDistanceSquared(Location, List)} &le; squared
   * query radius.
   */
  public static Map<UUID, Mob> collectMobsNearPlayerLocations(
      World world,
      List<Location> playerLocations,
      double queryRadiusBlocks,
      Predicate<Mob> filter) {
    if (playerLocations == null || playerLocations.isEmpty() || queryRadiusBlocks <= 0) {
      return Map.of();
    }
    double queryRadiusSquared = queryRadiusBlocks * queryRadiusBlocks;
    // Example: a radius of 20 gives ceil(1.25) = 2, so a 5x5 chunk square around each player. Any
    // positive radius gives at least 1.
    int chunkRadius = Math.max(0, (int) Math.ceil(queryRadiusBlocks / 16.0));
    Set<Long> visitedChunks = new HashSet<>();
    Map<UUID, Mob> indexed = new HashMap<>();
    for (Location playerLocation : playerLocations) {
      if (playerLocation.getWorld() != world) {
        continue;
      }
      int centerChunkX = playerLocation.getBlockX() >> 4;
      int centerChunkZ = playerLocation.getBlockZ() >> 4;
      for (int deltaX = -chunkRadius; deltaX <= chunkRadius; deltaX++) {
        for (int deltaZ = -chunkRadius; deltaZ <= chunkRadius; deltaZ++) {
          int chunkX = centerChunkX + deltaX;
          int chunkZ = centerChunkZ + deltaZ;
          long chunkKey = chunkKey(chunkX, chunkZ);
          // The key is marked visited before the loaded check, so each chunk in overlapping player
          // squares is tested once. The loaded check also keeps getChunkAt from loading chunks.
          if (!visitedChunks.add(chunkKey) || !world.isChunkLoaded(chunkX, chunkZ)) {
            continue;
          }
          Chunk chunk = world.getChunkAt(chunkX, chunkZ);
          for (Entity entity : chunk.getEntities()) {
            if (!(entity instanceof Mob mob) || !entity.isValid() || !filter.test(mob)) {
              continue;
            }
            // Chunk ring only bounds Chebyshev chunks; a mob in a corner chunk can still be
            // farther than queryRadiusBlocks from every player. Drop those here.
            if (nearestPlayerDistanceSquared(mob.getLocation(), playerLocations)
                > queryRadiusSquared) {
              continue;
            }
            // The first instance seen for a UUID is kept.
            indexed.putIfAbsent(mob.getUniqueId(), mob);
          }
        }
      }
    }
    return indexed;
  }

  /**
   * Packed chunk keys for every loaded chunk that intersects the union of per-player query square
   * regions (same neighbourhood as {@link #collectMobsNearPlayerLocations}).
   */
  public static List<Long> collectLoadedChunkKeysNearPlayerLocations(
      World world, List<Location> playerLocations, double queryRadiusBlocks) {
    if (playerLocations == null || playerLocations.isEmpty() || queryRadiusBlocks <= 0) {
      return List.of();
    }
    int chunkRadius = Math.max(0, (int) Math.ceil(queryRadiusBlocks / 16.0));
    Set<Long> visitedChunks = new HashSet<>();
    for (Location playerLocation : playerLocations) {
      if (playerLocation.getWorld() != world) {
        continue;
      }
      int centerChunkX = playerLocation.getBlockX() >> 4;
      int centerChunkZ = playerLocation.getBlockZ() >> 4;
      for (int deltaX = -chunkRadius; deltaX <= chunkRadius; deltaX++) {
        for (int deltaZ = -chunkRadius; deltaZ <= chunkRadius; deltaZ++) {
          int chunkX = centerChunkX + deltaX;
          int chunkZ = centerChunkZ + deltaZ;
          // Only loaded chunks become keys. The set merges overlapping player squares.
          if (world.isChunkLoaded(chunkX, chunkZ)) {
            visitedChunks.add(chunkKey(chunkX, chunkZ));
          }
        }
      }
    }
    List<Long> keys = new ArrayList<>(visitedChunks);
    // Sorting gives a deterministic order for the ring cursor: by chunk X first (signed), then by
    // the low Z bits.
    Collections.sort(keys);
    return keys;
  }

  /** Sorted packed keys for every currently loaded chunk in {@code world}. */
  public static List<Long> collectAllLoadedChunkKeys(World world) {
    Chunk[] loaded = world.getLoadedChunks();
    List<Long> keys = new ArrayList<>(loaded.length);
    for (Chunk chunk : loaded) {
      keys.add(chunkKey(chunk.getX(), chunk.getZ()));
    }
    Collections.sort(keys);
    return keys;
  }

  /**
   * Walks {@code chunkKeys} in a round-robin ring starting at {@code startCursor}, visiting
   * {@code maxChunks} entries and scanning the loaded ones for mobs whose position lies within
   * {@code queryRadiusBlocks} of some player.
   *
   * <p>Returns the cursor for the next call (exclusive upper bound reached, wrapped modulo {@code
   * chunkKeys.size()}).
   */
  public static int scanMobChunkRing(
      World world,
      List<Long> chunkKeys,
      int startCursor,
      int maxChunks,
      List<Location> playerLocations,
      double queryRadiusBlocks,
      Consumer<Mob> consumer) {
    // An empty list or no budget resets the cursor to 0.
    if (chunkKeys.isEmpty() || maxChunks <= 0) {
      return 0;
    }
    // Non-positive radius disables the distance check.
    double queryRadiusSquared = queryRadiusBlocks > 0 ? queryRadiusBlocks * queryRadiusBlocks : -1.0;
    int size = chunkKeys.size();
    // floorMod pulls a negative or out-of-range cursor back into range, for example one from a
    // larger earlier list.
    int cursor = Math.floorMod(startCursor, size);
    // A maxChunks above size revisits chunks, so the consumer can receive the same mob more than
    // once per call.
    for (int scanned = 0; scanned < maxChunks; scanned++) {
      long key = chunkKeys.get(cursor);
      // This undoes chunkKey: the high 32 bits are X, and the int cast keeps the low 32 bits as Z.
      int chunkX = (int) (key >> 32);
      int chunkZ = (int) key;
      // Keys can be stale. A chunk that has unloaded is skipped but still uses up one step of
      // maxChunks.
      if (world.isChunkLoaded(chunkX, chunkZ)) {
        Chunk chunk = world.getChunkAt(chunkX, chunkZ);
        for (Entity entity : chunk.getEntities()) {
          if (!(entity instanceof Mob mob) || !entity.isValid()) {
            continue;
          }
          // With a positive radius and no player locations, the nearest distance is MAX_VALUE, so
          // every mob is dropped.
          if (queryRadiusSquared > 0
              && nearestPlayerDistanceSquared(mob.getLocation(), playerLocations) > queryRadiusSquared) {
            continue;
          }
          consumer.accept(mob);
        }
      }
      cursor = (cursor + 1) % size;
    }
    return cursor;
  }

  private static long chunkKey(int chunkX, int chunkZ) {
    // Z is masked so a negative Z does not sign-extend over X. Example: (1, -1) packs to
    // 0x00000001_FFFFFFFF.
    return ((long) chunkX << 32) | (chunkZ & 0xFFFF_FFFFL);
  }

  private static double nearestPlayerDistanceSquared(
      Location mobLocation, List<Location> playerLocations) {
    // An empty list, or one with no player in the mob's world, returns MAX_VALUE, which is beyond
    // any query radius.
    double nearest = Double.MAX_VALUE;
    for (Location playerLocation : playerLocations) {
      if (playerLocation.getWorld() != mobLocation.getWorld()) {
        continue;
      }
      // This is a full 3D distance, including Y, even though the chunk squares only bound X and Z.
      double dx = playerLocation.getX() - mobLocation.getX();
      double dy = playerLocation.getY() - mobLocation.getY();
      double dz = playerLocation.getZ() - mobLocation.getZ();
      double distanceSquared = dx * dx + dy * dy + dz * dz;
      if (distanceSquared < nearest) {
        nearest = distanceSquared;
      }
    }
    return nearest;
  }
}
