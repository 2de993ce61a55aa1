// Stand-in for the Paper server's internal mob classes: only the classes and fields that the plug-in reads by reflection.
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.WrappedGoal;

public class Mob {
    private final GoalSelector goalSelector = new GoalSelector();
    private final GoalSelector targetSelector = new GoalSelector();

    public Mob() {
        registerGoals();
    }

    /** Gives the mob its goals afresh: a random stroll and a look at the nearest player. */
    public final void registerGoals() {
        goalSelector.availableGoals.clear();
        goalSelector.availableGoals.add(new WrappedGoal(new RandomStrollGoal()));
        goalSelector.availableGoals.add(new WrappedGoal(new LookAtPlayerGoal()));
    }

    public final boolean hasGoal(Class<?> goalClass) {
        return goalSelector.availableGoals.stream().anyMatch(wrapped -> goalClass.isInstance(wrapped.goal));
    }
}
