// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public interface Entity {
    UUID getUniqueId();

    int getEntityId();

    EntityType getType();

    /** False once dead, or while its chunk is not loaded. */
    boolean isValid();

    World getWorld();

    /** A copy; changing it does not move the entity. */
    Location getLocation();

    Component customName();

    boolean hasMetadata(String key);

    void setVelocity(Vector velocity);
}
