// Stand-in for the Paper server: the host's part that this plug-in needs, and no more.
package com.example.standin;

import com.destroystokyo.paper.entity.Pathfinder;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Tameable;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;
import org.bukkit.entity.Creature;

/**
 * A mob. Its Bukkit interfaces follow its type as in the game (see {@link #create}); its server
 * side object, with the goals, is reached through {@link #getHandle()}. Turning AI back on gives
 * the mob its goals afresh, as the plug-in expects of the server.
 */
public class StandInMob extends StandInEntity implements Creature {
    private final net.minecraft.world.entity.Mob handle = new net.minecraft.world.entity.Mob();
    private boolean aware = true;
    private boolean canBreed = true;
    private boolean tamed;
    private LivingEntity target;

    StandInMob(int entityId, EntityType type, StandInWorld world, double x, double y, double z) {
        super(entityId, type, world, x, y, z);
    }

    /** Null for a type that is not a mob. */
    static StandInMob create(int id, EntityType type, StandInWorld world, double x, double y, double z) {
        return switch (type) {
            case COW -> new Animal(id, type, world, x, y, z);
            case WOLF -> new Wolf(id, type, world, x, y, z);
            case ZOMBIE, SKELETON, BLAZE, VEX, BREEZE -> new MonsterMob(id, type, world, x, y, z);
            case PILLAGER -> new RaiderMob(id, type, world, x, y, z);
            case SQUID -> new WaterMobImpl(id, type, world, x, y, z);
            case VILLAGER -> new VillagerMob(id, type, world, x, y, z);
            case GHAST, PHANTOM -> new EnemyMob(id, type, world, x, y, z);
            case IRON_GOLEM, BAT -> new StandInMob(id, type, world, x, y, z);
            default -> null;
        };
    }

    public net.minecraft.world.entity.Mob getHandle() {
        return handle;
    }

    public boolean hasWanderGoal() {
        return handle.hasGoal(RandomStrollGoal.class);
    }

    @Override
    public void setAI(boolean enable) {
        if (enable && !hasAI()) {
            handle.registerGoals();
        }
        super.setAI(enable);
    }

    @Override
    public boolean isAware() {
        return aware;
    }

    @Override
    public void setAware(boolean enable) {
        aware = enable;
    }

    @Override
    public Pathfinder getPathfinder() {
        // No mob walks a path in the stand-in, so there is none to stop.
        return () -> { };
    }

    @Override
    public void setTarget(LivingEntity newTarget) {
        target = newTarget;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public boolean canBreed() {
        return canBreed;
    }

    public void setBreed(boolean breed) {
        canBreed = breed;
    }

    public boolean isTamed() {
        return tamed;
    }

    public void setTamed(boolean value) {
        tamed = value;
    }

    public static class Animal extends StandInMob implements Animals {
        Animal(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }

    public static final class Wolf extends Animal implements Tameable {
        Wolf(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }

    public static class MonsterMob extends StandInMob implements Monster {
        MonsterMob(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }

    /** A hostile mob that is not a Monster. */
    public static final class EnemyMob extends StandInMob implements Enemy {
        EnemyMob(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }

    public static final class RaiderMob extends MonsterMob implements Raider {
        RaiderMob(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }

    public static final class WaterMobImpl extends StandInMob implements WaterMob {
        WaterMobImpl(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }

    public static final class VillagerMob extends StandInMob implements Villager {
        VillagerMob(int id, EntityType type, StandInWorld world, double x, double y, double z) {
            super(id, type, world, x, y, z);
        }
    }
}
