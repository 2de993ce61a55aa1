/*
 * Helpers for turning a mob's AI off and on. Before AI is disabled they stop pathfinding and zero
 * velocity. To enable, velocity is zeroed, AI is switched on and any leftover path is cleared.
 * Both return early for an invalid mob.
 */
package com.example.aitpscontrol;

import org.bukkit.entity.Mob;
import org.bukkit.util.Vector;

final class MobAiRestoreSupport {
    private MobAiRestoreSupport() {
    }

    static void prepareForAiDisable(Mob mob) {
        if (!mob.isValid()) {
            return;
        }
        mob.getPathfinder().stopPathfinding();
        mob.setVelocity(new Vector(0, 0, 0));
    }

    static void enableAi(Mob mob) {
        if (!mob.isValid() || mob.hasAI()) {
            return;
        }
        mob.setVelocity(new Vector(0, 0, 0));
        mob.setAI(true);
        mob.getPathfinder().stopPathfinding();
    }
}
