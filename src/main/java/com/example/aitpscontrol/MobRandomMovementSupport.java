/*
 * Strips random-movement goals from a mob and puts them back. The removed goal wrappers are stored
 * in ManagedMobState through MobGoalReflection. When there is no state, the mob's AI is cycled
 * instead. Pathfinding is stopped before strips and stateful restores.
 */
package com.example.aitpscontrol;

import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Mob;

final class MobRandomMovementSupport {
    private MobRandomMovementSupport() {
    }

    static boolean stripRandomMovementGoals(Mob mob, ManagedMobState state) {
        mob.getPathfinder().stopPathfinding();
        Map<Object, Set<Object>> removedBySelector = MobGoalReflection.stripRandomMovementGoals(mob);
        if (removedBySelector.isEmpty()) {
            // If nothing new was removed, the result reports whether earlier strips are still
            // held. When MobGoalReflection is unavailable its result is empty, so this returns
            // false unless goals were stored before.
            return state.hasRemovedRandomMovementGoals();
        }
        for (Map.Entry<Object, Set<Object>> entry : removedBySelector.entrySet()) {
            state.addRemovedRandomMovementGoals(entry.getKey(), entry.getValue());
        }
        return true;
    }

    static void restoreRandomMovementGoals(Mob mob, ManagedMobState state, boolean restoringAi) {
        if (!mob.isValid()) {
            return;
        }
        mob.getPathfinder().stopPathfinding();
        if (state == null) {
            return;
        }
        if (!state.hasRemovedRandomMovementGoals()) {
            return;
        }
        if (restoringAi) {
            // When AI is being restored in the same pass, the held wrappers are dropped without
            // being reinserted.
            state.clearRemovedRandomMovementGoals();
            return;
        }
        MobGoalReflection.restoreRandomMovementGoals(mob, state.removedRandomMovementGoalsSnapshot());
        state.clearRemovedRandomMovementGoals();
    }

    /**
     * Does nothing when AI is being restored in the same pass or reflection is unavailable.
     * Otherwise AI is turned off and then back on, but only if the mob had AI before.
     */
    static void restoreRandomMovementGoalsWithoutState(Mob mob, boolean restoringAi) {
        if (!mob.isValid()) {
            return;
        }
        if (restoringAi) {
            return;
        }
        if (!MobGoalReflection.isAvailable()) {
            return;
        }
        boolean hadAi = mob.hasAI();
        MobAiRestoreSupport.prepareForAiDisable(mob);
        mob.setAI(false);
        if (mob.isValid() && hadAi) {
            MobAiRestoreSupport.enableAi(mob);
        }
    }
}
