/*
 * Applies and reverses the outside-safe-zone effects on a single mob, where each flag in
 * OutsideSafeZoneEffects (AI, awareness, collisions, breeding, random movement) is handled on its
 * own. apply records nothing itself and relies on the ManagedMobState already holding the
 * originals that restore reads back. restoreWithoutState is for mobs with no state and sets each
 * toggled property to its enabled value. needsRestore and hasObservableStaleEffect let callers
 * decide whether a restore pass is worth running.
 */
package com.example.aitpscontrol;

import org.bukkit.entity.AbstractVillager;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Creature;
import org.bukkit.entity.Mob;

final class MobOutsideEffectSupport {
    private MobOutsideEffectSupport() {
    }

    /**
     * Returns true only when at least one property actually changed, so a second apply on a mob
     * already in the effected state returns false, unless random-movement goals are still held in
     * the state.
     */
    static boolean apply(Mob mob, OutsideSafeZoneEffects effects, ManagedMobState state) {
        if (!effects.hasAny()) {
            return false;
        }

        boolean changed = false;
        if (effects.removeAi()) {
            if (mob.hasAI()) {
                changed = true;
            }
            // prepareForAiDisable and setAI(false) run even when AI is already off; only the
            // changed flag depends on the prior value.
            MobAiRestoreSupport.prepareForAiDisable(mob);
            mob.setAI(false);
        }
        if (effects.removeAwareness()) {
            if (mob.isAware()) {
                changed = true;
            }
            mob.setAware(false);
        }
        if (effects.disableCollisions() && mob.isCollidable()) {
            mob.setCollidable(false);
            changed = true;
        }
        if (effects.disableBreeding() && mob instanceof Breedable breedable && breedable.canBreed()) {
            breedable.setBreed(false);
            changed = true;
        }
        if (effects.removeRandomMovement()) {
            // This call returns true both when goals are removed now and when earlier removed
            // goals are still held, so an already-stripped mob still counts as changed here.
            if (MobRandomMovementSupport.stripRandomMovementGoals(mob, state)) {
                changed = true;
            }
        }
        return changed;
    }

    static void restore(Mob mob, OutsideSafeZoneEffects effects, ManagedMobState state) {
        restore(mob, effects, state, true);
    }

    /**
     * Returns early for invalid mobs. Passing restoreAiImmediately as false leaves AI off; the
     * random-movement step is told the same through restoringAi so it can choose how to bring the
     * goals back.
     */
    static void restore(Mob mob, OutsideSafeZoneEffects effects, ManagedMobState state, boolean restoreAiImmediately) {
        if (!mob.isValid() || !effects.hasAny()) {
            return;
        }
        if (effects.removeAwareness()) {
            // The attack target is cleared before awareness is turned back on.
            clearAttackTargetIfApplicable(mob);
        }
        boolean restoringAi = effects.removeAi() && restoreAiImmediately;
        if (effects.disableCollisions() && MobRestoreSupport.canSafelyRestoreCollision(mob)) {
            // Collision is restored only when the clearance check passes; otherwise the mob stays
            // non-collidable.
            mob.setCollidable(state.originalCollidable());
        }
        if (effects.removeAwareness()) {
            mob.setAware(state.originalAware());
        }
        if (effects.disableBreeding() && mob instanceof Breedable breedable && state.hadBreedable()) {
            breedable.setBreed(state.originalCanBreed());
        }
        if (effects.removeRandomMovement()) {
            MobRandomMovementSupport.restoreRandomMovementGoals(mob, state, restoringAi);
        }
        // AI is re-enabled last, after every other property and the goal restore have run.
        if (effects.removeAi() && restoreAiImmediately) {
            MobAiRestoreSupport.enableAi(mob);
        }
    }

    static void restoreWithoutState(Mob mob, OutsideSafeZoneEffects effects) {
        restoreWithoutState(mob, effects, true);
    }

    /**
     * With no recorded originals, every affected property is set to its enabled value. For
     * example, a mob that was unaware before apply becomes aware here.
     */
    static void restoreWithoutState(Mob mob, OutsideSafeZoneEffects effects, boolean restoreAiImmediately) {
        if (!mob.isValid() || !effects.hasAny()) {
            return;
        }
        if (effects.removeAwareness()) {
            clearAttackTargetIfApplicable(mob);
        }
        boolean restoringAi = effects.removeAi() && restoreAiImmediately;
        if (effects.removeAwareness()) {
            mob.setAware(true);
        }
        if (effects.disableCollisions() && MobRestoreSupport.canSafelyRestoreCollision(mob)) {
            mob.setCollidable(true);
        }
        if (effects.disableBreeding() && mob instanceof Breedable breedable) {
            breedable.setBreed(true);
        }
        if (effects.removeRandomMovement()) {
            MobRandomMovementSupport.restoreRandomMovementGoalsWithoutState(mob, restoringAi);
        }
        if (effects.removeAi() && restoreAiImmediately) {
            MobAiRestoreSupport.enableAi(mob);
        }
    }

    /**
     * Villagers keep their target. Other mobs have it cleared only when they are Creatures.
     */
    private static void clearAttackTargetIfApplicable(Mob mob) {
        if (mob instanceof AbstractVillager) {
            return;
        }
        if (mob instanceof Creature creature) {
            creature.setTarget(null);
        }
    }

    /**
     * Looks only at the three properties readable from the mob. Breeding and stripped goals are
     * not checked, and no state is needed.
     */
    static boolean hasObservableStaleEffect(Mob mob, OutsideSafeZoneEffects effects) {
        if (!effects.hasAny()) {
            return false;
        }
        if (effects.removeAi() && !mob.hasAI()) {
            return true;
        }
        if (effects.removeAwareness() && !mob.isAware()) {
            return true;
        }
        return effects.disableCollisions() && !mob.isCollidable();
    }

    /**
     * A null state makes awareness and collision count as originally enabled.
     */
    static boolean needsRestore(Mob mob, OutsideSafeZoneEffects effects, ManagedMobState state) {
        if (!effects.hasAny()) {
            return false;
        }
        if (effects.removeAi() && !mob.hasAI()) {
            return true;
        }
        // For example, a mob recorded with originalAware false that is still unaware does not need
        // a restore for this flag.
        if (effects.removeAwareness() && !mob.isAware() && (state == null || state.originalAware())) {
            return true;
        }
        if (effects.disableCollisions() && !mob.isCollidable() && (state == null || state.originalCollidable())) {
            return true;
        }
        if (effects.disableBreeding() && state != null && state.hadBreedable() && mob instanceof Breedable breedable
                && breedable.canBreed() != state.originalCanBreed()) {
            return true;
        }
        // Random-movement goals that were stripped and are still held in the
        // state have not been put back yet.
        if (effects.removeRandomMovement() && state != null
                && state.hasRemovedRandomMovementGoals()) {
            return true;
        }
        return false;
    }
}
