// Stand-in for the Paper server: the host's part that this plug-in needs, and no more.
package com.example.standin;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Entity;
import org.bukkit.util.Vector;

/**
 * An entity of a stand-in world: valid while alive and in a loaded chunk. The AI and collision
 * members serve the living subclasses.
 */
public class StandInEntity implements Entity {
    private final UUID uniqueId = UUID.randomUUID();
    private final int entityId;
    private final EntityType type;
    private StandInWorld world;
    private Location location;
    private boolean dead;
    private boolean ai = true;
    private boolean collidable = true;
    private Vector velocity = new Vector(0, 0, 0);
    private Component customName;
    private final Set<String> metadata = new HashSet<>();

    StandInEntity(int entityId, EntityType type, StandInWorld world, double x, double y, double z) {
        this.entityId = entityId;
        this.type = type;
        this.world = world;
        this.location = new Location(world, x, y, z);
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public boolean isValid() {
        return !dead && world.isChunkLoaded(location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    @Override
    public StandInWorld getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    void moveTo(StandInWorld newWorld, double x, double y, double z) {
        world = newWorld;
        location = new Location(newWorld, x, y, z);
    }

    void die() {
        dead = true;
    }

    @Override
    public Component customName() {
        return customName;
    }

    public void customName(Component name) {
        customName = name;
    }

    @Override
    public boolean hasMetadata(String key) {
        // Metadata here is only a set of keys, without the values and owning plug-ins that
        // Bukkit's metadata has.
        return metadata.contains(key);
    }

    public void addMetadata(String key) {
        metadata.add(key);
    }

    @Override
    public void setVelocity(Vector newVelocity) {
        // The velocity is only stored and never applied, so the entity stays put; a Paper server
        // moves an entity by its velocity on later ticks.
        velocity = newVelocity;
    }

    public boolean hasAI() {
        return ai;
    }

    public void setAI(boolean enable) {
        ai = enable;
    }

    public boolean isCollidable() {
        return collidable;
    }

    public void setCollidable(boolean enable) {
        collidable = enable;
    }

    Set<String> metadataKeys() {
        return metadata;
    }
}
