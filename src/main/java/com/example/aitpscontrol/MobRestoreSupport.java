/*
 * Decides whether a mob can be made collidable again at its current location.
 */
package com.example.aitpscontrol;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Mob;

final class MobRestoreSupport {
    private static final double COLLISION_RESTORE_CLEARANCE = 0.55D;

    private MobRestoreSupport() {
    }

    static boolean canSafelyRestoreCollision(Mob mob) {
        Location loc = mob.getLocation();
        if (loc.getWorld() == null) {
            return false;
        }
        // Both the block at the mob's position and the block one above it must be passable.
        if (!loc.getBlock().isPassable()) {
            return false;
        }
        if (!loc.clone().add(0.0D, 1.0D, 0.0D).getBlock().isPassable()) {
            return false;
        }
        // Any other valid living entity within the clearance box blocks the restore.
        for (Entity nearby : loc.getWorld().getNearbyEntities(loc, COLLISION_RESTORE_CLEARANCE, COLLISION_RESTORE_CLEARANCE,
                COLLISION_RESTORE_CLEARANCE, entity -> entity instanceof LivingEntity living && living.isValid()
                        && !entity.equals(mob))) {
            return false;
        }
        return true;
    }
}
