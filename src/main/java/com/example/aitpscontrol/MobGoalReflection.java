package com.example.aitpscontrol;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.entity.Mob;

/**
 * Pure-reflection helpers for stripping / restoring random-movement goals
 * inside the {@code net.minecraft.world.entity.ai.goal.GoalSelector} fields of a
 * {@link org.bukkit.entity.Mob}.
 *
 * <p>All {@code net.minecraft.*} references use string names so this class
 * compiles against the Bukkit API alone. The {@code getHandle()} method on the
 * Bukkit Mob instance is what gives access to the NMS object.</p>
 *
 * <p>The class is written to be tolerant of missing NMS pieces:</p>
 * <ul>
 *   <li>If {@code net.minecraft.world.entity.Mob} can't be reflected-loaded
 *       we set {@link #available} {@code =false} and the strip / restore
 *       calls become no-ops.</li>
 *   <li>If the GoalSelector's {@code availableGoals} field isn't a
 *       {@link java.util.Set}, we degrade the same way.</li>
 * </ul>
 *
 * <p>Field and {@code getHandle()} lookups are cached.</p>
 */
final class MobGoalReflection {

    private static final String MOB_CLASS = "net.minecraft.world.entity.Mob";
    private static final String GOAL_SELECTOR_CLASS = "net.minecraft.world.entity.ai.goal.GoalSelector";
    private static final String WRAPPED_GOAL_CLASS = "net.minecraft.world.entity.ai.goal.WrappedGoal";
    private static final String WRAPPED_GOALS_FIELD = "availableGoals";
    private static final String UNWRAPPED_GOAL_FIELD = "goal";

    // Fully qualified names of the random-movement Goals we strip and re-insert.
    // Names that don't exist on the running server are skipped. Order does not matter.
    private static final List<String> RANDOM_MOVEMENT_GOAL_CLASS_NAMES = List.of(
            "net.minecraft.world.entity.ai.goal.RandomStrollGoal",
            "net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal",
            "net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal",
            "net.minecraft.world.entity.ai.goal.RandomSwimmingGoal",
            "net.minecraft.world.entity.ai.goal.GolemRandomStrollInVillageGoal",
            "net.minecraft.world.entity.ai.goal.StrollThroughVillageGoal",
            "net.minecraft.world.entity.ai.goal.FlyGoal",
            "net.minecraft.world.entity.ai.goal.SlimeRandomDirectionGoal",
            "net.minecraft.world.entity.ai.goal.SquidRandomMovementGoal",
            "net.minecraft.world.entity.ai.goal.VexRandomMoveGoal",
            "net.minecraft.world.entity.ai.goal.TurtleRandomStrollGoal",
            // Goals declared under the entity packages (mostly as inner
            // classes of the entity itself).
            "net.minecraft.world.entity.animal.fox.Fox$FoxStrollThroughVillageGoal",
            "net.minecraft.world.entity.animal.parrot.Parrot$ParrotWanderGoal",
            "net.minecraft.world.entity.animal.bee.Bee$BeeWanderGoal",
            "net.minecraft.world.entity.animal.turtle.TurtleRandomStrollGoal",
            "net.minecraft.world.entity.animal.squid.SquidRandomMovementGoal",
            "net.minecraft.world.entity.monster.Vex$VexRandomMoveGoal");

    /**
     * Set before any lookup runs, so a failed initialization is never retried and available stays
     * false until the class is reloaded.
     */
    private static volatile boolean initialized;
    private static volatile boolean available;
    private static volatile boolean warnedUnavailable;

    /**
     * Written only inside ensureInitialized; read only after available is seen true, and available
     * is the last thing that initialization writes.
     */
    private static Field wrappedGoalsField;
    private static Field unwrappedGoalField;

    // All GoalSelector-typed fields declared on net.minecraft.world.entity.Mob.
    private static Field[] goalSelectorFields = new Field[0];

    // Resolved getHandle() methods, cached per Bukkit entity class.
    private static final Map<Class<?>, Method> getHandleMethods = new ConcurrentHashMap<>();

    /**
     * Stays empty unless initialization loads at least one listed class.
     */
    private static Set<Class<?>> randomMovementGoalClasses = Set.of();

    private MobGoalReflection() { }

    /**
     * @return true if all reflection lookups succeeded. When false the caller
     *         falls back to safe-degrade behavior for goal stripping.
     */
    static boolean isAvailable() {
        // The first call does all the reflection lookups; later calls only read the cached flag.
        ensureInitialized();
        return available;
    }

    /**
     * Strip every random-movement goal from every registered
     * {@code GoalSelector} on the mob and return a snapshot of the removed
     * wrapper objects grouped by the selector they came from so they can be
     * restored verbatim later. Safe no-op + returns empty when not available.
     */
    static Map<Object, Set<Object>> stripRandomMovementGoals(Mob bukkitMob) {
        ensureInitialized();
        if (!available) {
            // An empty result always means nothing was stripped in this call.
            return Map.of();
        }
        try {
            // getHandle is resolved once per concrete Bukkit class and reused.
            Object nmsMob = nmsEntity(bukkitMob);
            Map<Object, Set<Object>> byGoalSelector = new HashMap<>();
            for (Object goalSelector : goalSelectors(nmsMob)) {
                Set<Object> wrappedGoals = wrappedGoals(goalSelector);
                if (wrappedGoals == null || wrappedGoals.isEmpty()) {
                    continue;
                }
                Set<Object> removed = new HashSet<>();
                // Removal goes through the iterator, because removing from a fail-fast set while
                // iterating it throws ConcurrentModificationException.
                Iterator<Object> it = wrappedGoals.iterator();
                while (it.hasNext()) {
                    Object wrappedGoal = it.next();
                    // A wrapper whose inner goal is null is never removed.
                    Object unwrappedGoal = unwrappedGoalField.get(wrappedGoal);
                    if (unwrappedGoal != null && isRandomMovementGoal(unwrappedGoal.getClass())) {
                        it.remove();
                        // The wrapper itself is kept, not the inner goal, so restore re-adds the
                        // very same object.
                        removed.add(wrappedGoal);
                    }
                }
                // Selectors that lost nothing are left out, so every group in the result is
                // non-empty.
                if (!removed.isEmpty()) {
                    byGoalSelector.put(goalSelector, removed);
                }
            }
            return byGoalSelector;
        } catch (ReflectiveOperationException e) {
            // After any reflection failure, every later strip and restore call returns without
            // doing anything.
            markUnavailable(e);
            return Map.of();
        }
    }

    /**
     * Re-insert the exact wrappers previously removed by
     * {@link #stripRandomMovementGoals(Mob)}. Safe no-op when not available
     * or when the snapshot is empty.
     */
    static void restoreRandomMovementGoals(Mob bukkitMob, Map<Object, Set<Object>> removedBySelector) {
        // No ensureInitialized here: available is false until a strip or isAvailable call has
        // initialized, and only a successful strip produces a non-empty snapshot.
        if (!available || removedBySelector.isEmpty()) {
            return;
        }
        try {
            for (Map.Entry<Object, Set<Object>> entry : removedBySelector.entrySet()) {
                Set<Object> wrappedGoals = wrappedGoals(entry.getKey());
                if (wrappedGoals == null || entry.getValue().isEmpty()) {
                    continue;
                }
                // Adds into the live set; a wrapper that is already present is not added twice.
                wrappedGoals.addAll(entry.getValue());
            }
        } catch (ReflectiveOperationException e) {
            markUnavailable(e);
        }
    }

    private static void ensureInitialized() {
        if (initialized) return;
        synchronized (MobGoalReflection.class) {
            if (initialized) return;
            // Every early return below leaves available false, so a failed setup turns strip and
            // restore into no-ops.
            initialized = true;

            try {
                Class<?> goalSelectorClass = Class.forName(GOAL_SELECTOR_CLASS);
                Class<?> wrappedGoalClass = Class.forName(WRAPPED_GOAL_CLASS);
                Class<?> mobClass = Class.forName(MOB_CLASS);

                wrappedGoalsField = goalSelectorClass.getDeclaredField(WRAPPED_GOALS_FIELD);
                wrappedGoalsField.setAccessible(true);

                // Strip and restore cast this field's value to Set and iterate it.
                if (!Set.class.isAssignableFrom(wrappedGoalsField.getType())) {
                    failInit("GoalSelector." + WRAPPED_GOALS_FIELD + " is not a Set");
                    return;
                }

                unwrappedGoalField = wrappedGoalClass.getDeclaredField(UNWRAPPED_GOAL_FIELD);
                unwrappedGoalField.setAccessible(true);

                // Discover the Mob-instance GoalSelector fields by scanning
                // the fields declared on the Mob class instead of hard-coding
                // their names.
                List<String> names = new ArrayList<>();
                // getDeclaredFields sees only fields declared on Mob itself, not inherited ones.
                for (Field field : mobClass.getDeclaredFields()) {
                    if (goalSelectorClass.isAssignableFrom(field.getType())) {
                        names.add(field.getName());
                    }
                }
                if (names.isEmpty()) {
                    failInit("No GoalSelector fields found on " + MOB_CLASS);
                    return;
                }
                Field[] fields = new Field[names.size()];
                for (int i = 0; i < names.size(); i++) {
                    Field field = mobClass.getDeclaredField(names.get(i));
                    field.setAccessible(true);
                    fields[i] = field;
                }
                goalSelectorFields = fields;

                Set<Class<?>> classes = new HashSet<>();
                for (String fqn : RANDOM_MOVEMENT_GOAL_CLASS_NAMES) {
                    try {
                        // Classes that fail to load on this server are skipped one by one, without
                        // failing the whole setup.
                        classes.add(Class.forName(fqn));
                    } catch (ClassNotFoundException e) {
                        // Harmless -- not every server ships every
                        // goal class.
                    }
                }
                // At least one listed class must load, even though isRandomMovementGoal also falls
                // back to matching names.
                if (classes.isEmpty()) {
                    failInit("No random-movement goal classes found on this server");
                    return;
                }
                randomMovementGoalClasses = Set.copyOf(classes);

                // Written last, so a true value means every field above has been set.
                available = true;
            } catch (ReflectiveOperationException e) {
                // A missing class (ClassNotFoundException) or a missing field
                // (NoSuchFieldException) ends up here.
                markUnavailable(e);
            }
        }
    }

    private static void failInit(String reason) {
        available = false;
        warnUnavailable(reason);
    }

    private static void markUnavailable(ReflectiveOperationException cause) {
        available = false;
        warnUnavailable(cause.toString());
    }

    private static void warnUnavailable(String reason) {
        // Only the first reason is logged per class load, whether it came from setup or from a
        // later runtime failure.
        if (warnedUnavailable) return;
        warnedUnavailable = true;
        Logger logger = AITPSControlPluginHolder.logger();
        // When no logger is returned, the warning is dropped, but the hook is still disabled.
        if (logger != null) {
            logger.warning("[AITPSControl] remove-random-movement NMS hook unavailable: " + reason);
        }
    }

    private static Object nmsEntity(Mob bukkitMob) throws ReflectiveOperationException {
        // computeIfAbsent stores nothing when the function throws, so a failed lookup is tried
        // again on the next call.
        Method handleMethod = getHandleMethods.computeIfAbsent(bukkitMob.getClass(), craftClass -> {
            try {
                return craftClass.getMethod("getHandle");
            } catch (ReflectiveOperationException e) {
                // IllegalStateException is not a ReflectiveOperationException, so it leaves
                // stripRandomMovementGoals without marking the hook unavailable.
                throw new IllegalStateException("CraftMob.getHandle missing on " + craftClass.getName(), e);
            }
        });
        return handleMethod.invoke(bukkitMob);
    }

    private static Object[] goalSelectors(Object nmsMob) throws ReflectiveOperationException {
        List<Object> selectors = new ArrayList<>(goalSelectorFields.length);
        for (Field field : goalSelectorFields) {
            Object selector = field.get(nmsMob);
            // A selector field that holds null on this mob is skipped.
            if (selector != null) {
                selectors.add(selector);
            }
        }
        return selectors.toArray();
    }

    @SuppressWarnings("unchecked")
    private static Set<Object> wrappedGoals(Object goalSelector) throws IllegalAccessException {
        // Initialization checked only that the field type is a Set; the element type is never
        // checked.
        return (Set<Object>) wrappedGoalsField.get(goalSelector);
    }

    private static boolean isRandomMovementGoal(Class<?> goalClass) {
        // This is an exact class match; a subclass of a listed goal is caught only by the name
        // check below.
        if (randomMovementGoalClasses.contains(goalClass)) {
            return true;
        }
        // Fallback by simple name for random-movement goals that are not
        // listed above.
        String name = goalClass.getSimpleName();
        // getSimpleName drops the outer class, so Parrot$ParrotWanderGoal gives ParrotWanderGoal,
        // which matches "WanderGoal".
        return name.contains("RandomStroll")
                || name.contains("RandomSwim")
                || name.contains("RandomFly")
                || name.contains("RandomFloat")
                || name.contains("RandomMove")
                || name.contains("WanderGoal")
                || name.endsWith("Wander");
    }
}
