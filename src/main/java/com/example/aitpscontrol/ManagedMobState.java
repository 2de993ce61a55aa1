/*
 * Holds what a mob was like before limiting so it can be restored. Collidable, aware and breeding
 * flags are captured once and never change. It also tracks the effects applied now, a running
 * union of every effect ever applied, and random-movement goals removed from goal selectors, keyed
 * by selector. The goal map starts as the shared empty map and is allocated only on the first real
 * add.
 */
package com.example.aitpscontrol;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.entity.Breedable;
import org.bukkit.entity.Mob;

final class ManagedMobState {
    private final boolean originalCollidable;
    private final boolean originalAware;
    private final boolean hadBreedable;
    private final boolean originalCanBreed;
    private OutsideSafeZoneEffects appliedEffects;
    /**
     * Only grows through union. setAppliedEffects never shrinks it, so it records every effect
     * that may need undoing.
     */
    private OutsideSafeZoneEffects cumulativeApplied;
    private Map<Object, Set<Object>> removedRandomMovementGoals = Collections.emptyMap();

    ManagedMobState(
            boolean originalCollidable,
            boolean originalAware,
            boolean hadBreedable,
            boolean originalCanBreed
    ) {
        this.originalCollidable = originalCollidable;
        this.originalAware = originalAware;
        this.hadBreedable = hadBreedable;
        this.originalCanBreed = originalCanBreed;
        this.appliedEffects = OutsideSafeZoneEffects.NONE;
        this.cumulativeApplied = OutsideSafeZoneEffects.NONE;
    }

    /**
     * For a mob that is not Breedable, canBreed is recorded as false, so restore logic has to
     * check hadBreedable first.
     */
    static ManagedMobState capture(Mob mob) {
        boolean hadBreedable = mob instanceof Breedable;
        boolean originalCanBreed = hadBreedable && ((Breedable) mob).canBreed();
        return new ManagedMobState(mob.isCollidable(), mob.isAware(), hadBreedable, originalCanBreed);
    }

    OutsideSafeZoneEffects appliedEffects() {
        return appliedEffects;
    }

    void setAppliedEffects(OutsideSafeZoneEffects appliedEffects) {
        this.appliedEffects = appliedEffects;
    }

    void accumulateApplied(OutsideSafeZoneEffects desired) {
        this.cumulativeApplied = this.cumulativeApplied.union(desired);
    }

    OutsideSafeZoneEffects cumulativeApplied() {
        return cumulativeApplied;
    }

    boolean originalCollidable() {
        return originalCollidable;
    }

    boolean originalAware() {
        return originalAware;
    }

    boolean hadBreedable() {
        return hadBreedable;
    }

    boolean originalCanBreed() {
        return originalCanBreed;
    }

    boolean hasRemovedRandomMovementGoals() {
        return !removedRandomMovementGoals.isEmpty();
    }

    /**
     * An empty set is skipped; storing it would create a key and make
     * hasRemovedRandomMovementGoals report true with nothing to restore.
     */
    void addRemovedRandomMovementGoals(Object selector, Set<Object> wrappedGoals) {
        if (wrappedGoals.isEmpty()) {
            return;
        }
        // The shared empty map is replaced with a HashMap first because computeIfAbsent on
        // Collections.emptyMap throws UnsupportedOperationException.
        if (removedRandomMovementGoals.isEmpty()) {
            removedRandomMovementGoals = new HashMap<>();
        }
        removedRandomMovementGoals
                .computeIfAbsent(selector, ignored -> new HashSet<>())
                .addAll(wrappedGoals);
    }

    /**
     * Each goal set is copied, so callers can iterate while the live map changes or is cleared.
     * Set.copyOf rejects null elements.
     */
    Map<Object, Set<Object>> removedRandomMovementGoalsSnapshot() {
        if (removedRandomMovementGoals.isEmpty()) {
            return Map.of();
        }
        Map<Object, Set<Object>> snapshot = new HashMap<>(removedRandomMovementGoals.size());
        for (Map.Entry<Object, Set<Object>> entry : removedRandomMovementGoals.entrySet()) {
            snapshot.put(entry.getKey(), Set.copyOf(entry.getValue()));
        }
        return snapshot;
    }

    /**
     * Resets to the shared empty map, so the next add allocates a new HashMap.
     */
    void clearRemovedRandomMovementGoals() {
        removedRandomMovementGoals = Collections.emptyMap();
    }
}
