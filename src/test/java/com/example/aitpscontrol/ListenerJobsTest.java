/*
 * Drives a test server through console lines to check how player actions and entity lifecycle
 * events change which mobs are limited: interacting, hitting and shooting, cancelled events,
 * spawns, deaths, and chunk unloads and loads. Each test starts a server in its own temporary
 * folder with only remove-ai as the outside-safe-zone effect. Most tests put a player at the
 * origin, report TPS 12 and run a cycle, so far zombies have lost AI before the event under test
 * fires. limitedZombies bundles that setup and asserts it, so each later check starts from mobs
 * without AI.
 */
package com.example.aitpscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import com.example.standin.StandInMob;
import org.bukkit.entity.EntityType;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Player actions and entity lifecycle events reaching the throttle service. */
class ListenerJobsTest {
    /**
     * Tests append more keys to this text with two-space indents, so they land under settings.
     */
    private static final String REMOVE_AI = "settings:\n  distance:\n    outside-safe-zone: [remove-ai]\n";

    @TempDir
    File folder;

    /**
     * Spawns zombies from x = 100 upward, far past the 32 m monster activation range in the sample
     * spigot.yml, so every one is outside the safe zone of a player at x = 0.
     */
    private static List<StandInMob> limitedZombies(TestServer test, int count) {
        List<StandInMob> mobs = new java.util.ArrayList<>();
        for (int i = 0; i < count; i++) {
            mobs.add(test.spawn(EntityType.ZOMBIE, 100 + i));
        }
        // TPS 12 turns the throttle on, and the following cycle limits every zombie; the final
        // assertion guards that precondition.
        test.run("tps 12");
        test.cycle();
        assertTrue(mobs.stream().noneMatch(StandInMob::hasAI));
        return mobs;
    }

    @Test
    void clickingHittingOrShootingALimitedMobRestoresItWhileTheThrottleLasts() {
        TestServer test = TestServer.start(folder, REMOVE_AI);
        test.player("Steve", 0);
        List<StandInMob> mobs = limitedZombies(test, 4);
        // Uses a different player action on each of the four mobs, so each one shows on its own
        // that its action restores AI.
        test.run("interact Steve #" + mobs.get(0).getEntityId(), "interact-at Steve #" + mobs.get(1).getEntityId(),
                "hit Steve #" + mobs.get(2).getEntityId(), "shoot Steve #" + mobs.get(3).getEntityId());
        assertTrue(mobs.stream().allMatch(StandInMob::hasAI));
        // A full cycle with the throttle still on does not limit them again.
        test.cycle();
        assertTrue(mobs.stream().allMatch(StandInMob::hasAI));

        // Turning the throttle off for a cycle and then on again ends the grace, so the next cycle
        // limits all four again.
        test.run("tps 20");
        test.cycle();
        test.run("tps 12");
        test.cycle();
        assertTrue(mobs.stream().noneMatch(StandInMob::hasAI));
    }

    @Test
    void inAlwaysModeAClickedMobIsLimitedAgainNextCycle() {
        // Always mode is added to the same settings block.
        TestServer test = TestServer.start(folder, REMOVE_AI + "  mode:\n    type: always\n");
        test.player("Steve", 0);
        StandInMob zombie = limitedZombies(test, 1).get(0);
        test.run("interact Steve #" + zombie.getEntityId());
        assertTrue(zombie.hasAI());
        test.cycle();
        // Unlike TPS mode in the test above, the grace ends at the next cycle.
        assertFalse(zombie.hasAI());
    }

    @Test
    void otherDamageCancelledEventsAndTheSettingOffChangeNothing() throws Exception {
        TestServer test = TestServer.start(folder, REMOVE_AI);
        test.player("Steve", 0);
        List<StandInMob> mobs = limitedZombies(test, 2);
        StandInMob attacker = test.spawn(EntityType.SKELETON, 0);
        // A skeleton, not a player, hits and shoots the first mob, so this damage must not restore
        // it.
        test.run("hit #" + attacker.getEntityId() + " #" + mobs.get(0).getEntityId(),
                "shoot #" + attacker.getEntityId() + " #" + mobs.get(0).getEntityId());
        // Fires an already cancelled interact event straight through the handler list, showing the
        // listener skips cancelled events.
        PlayerInteractEntityEvent cancelled = new PlayerInteractEntityEvent(test.server.player("Steve"), mobs.get(1));
        cancelled.setCancelled(true);
        HandlerList.call(cancelled);
        assertTrue(mobs.stream().noneMatch(StandInMob::hasAI));

        // With on-player-action false, reloading and cycling keeps the mob limited, and a player
        // interaction no longer restores it.
        test.writeConfig(REMOVE_AI + "  restore:\n    on-player-action: false\n");
        test.run("aic reload");
        test.cycle();
        assertFalse(mobs.get(0).hasAI());
        test.run("interact Steve #" + mobs.get(0).getEntityId());
        assertFalse(mobs.get(0).hasAI());
    }

    @Test
    void spawnsAreLimitedAndDeathsAndChunkUnloadsLetGo() {
        TestServer test = TestServer.start(folder, REMOVE_AI);
        test.player("Steve", 0);
        // The throttle is on before these zombies exist, so the next cycle limits the new spawns.
        test.run("tps 12");
        test.cycle();
        StandInMob spawned = test.spawn(EntityType.ZOMBIE, 100);
        StandInMob doomed = test.spawn(EntityType.ZOMBIE, 200);
        test.cycle();
        assertFalse(spawned.hasAI() || doomed.hasAI());

        // Kills the zombie at x = 200, then unloads chunk 6, which holds x = 96 to 111 and so the
        // zombie at x = 100. The unload gives that zombie its AI back, and status reports nothing
        // tracked.
        test.run("kill #" + doomed.getEntityId(), "unload world 6 0");
        assertTrue(spawned.hasAI());
        assertTrue(test.run("aic status").contains("Mobs 0  ·  Limited 0"), test.output());
    }

    @Test
    void chunkLoadsWhileNotThrottledRestoreStaleMobsUpToTheCap() {
        // Allows only one stale restore per cycle when a chunk loads.
        TestServer test = TestServer.start(folder, REMOVE_AI
                + "  performance:\n    max-stale-restores-on-chunk-load-per-cycle: 1\n");
        test.player("Steve", 0);
        test.run("tps 12");
        test.cycle();
        // Both zombies start without AI in chunk 6, so the plug-in never limited them; they are
        // stale.
        List<StandInMob> stale = List.of(test.spawnWithoutAi(EntityType.ZOMBIE, 100),
                test.spawnWithoutAi(EntityType.ZOMBIE, 101));
        // Unloads the chunk and turns the throttle off before it loads again, because stale
        // restores on load happen only while the throttle is off.
        test.run("unload world 6 0", "tps 20");
        test.cycle();
        test.run("load world 6 0");
        // Five ticks pass before the check, giving the restore queued by the chunk load time to
        // run.
        test.server.tick(5);
        // With a cap of 1, exactly one of the two regains AI on this load.
        assertEquals(1, stale.stream().filter(StandInMob::hasAI).count());
        test.cycle();
        // After the next cycle resets the cap, another unload and load restores the remaining
        // zombie.
        test.run("unload world 6 0", "load world 6 0");
        test.server.tick(5);
        assertTrue(stale.stream().allMatch(StandInMob::hasAI));
    }
}
