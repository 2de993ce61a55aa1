// Stand-in for the Paper server's internal mob classes: only the classes and fields that the plug-in reads by reflection.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;

public class GoalSelector {
    public final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
}
