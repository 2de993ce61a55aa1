// Stand-in for the Paper server's internal mob classes: only the classes and fields that the plug-in reads by reflection.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal {
}
