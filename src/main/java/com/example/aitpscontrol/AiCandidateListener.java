/*
 * Reports mobs to the throttle service as they enter or leave the loaded world. Spawns and chunk
 * loads report each entity as appeared, while deaths and chunk unloads report it as removed. Chunk
 * handlers pass every entity in the chunk without filtering.
 */
package com.example.aitpscontrol;

import org.bukkit.Chunk;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;

public final class AiCandidateListener implements Listener {
    private final AiThrottleService service;

    public AiCandidateListener(AiThrottleService service) {
        this.service = service;
    }

    /**
     * MONITOR runs after handlers at other priorities, so cancellation is settled by the time
     * ignoreCancelled is checked and only spawns that went ahead are reported.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onCreatureSpawn(CreatureSpawnEvent event) {
        service.onEntityAppeared(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDeath(EntityDeathEvent event) {
        service.onEntityRemoved(event.getEntity());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkLoad(ChunkLoadEvent event) {
        addChunkEntities(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onChunkUnload(ChunkUnloadEvent event) {
        removeChunkEntities(event.getChunk());
    }

    private void addChunkEntities(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            service.onEntityAppeared(entity);
        }
    }

    private void removeChunkEntities(Chunk chunk) {
        for (Entity entity : chunk.getEntities()) {
            service.onEntityRemoved(entity);
        }
    }
}
