/*
 * Runs full throttle cycles on a test server and checks which mobs lose and regain AI or other
 * effects. It covers safe-zone distance per world and category, slot caps, TPS thresholds with
 * hysteresis and sustain delays, always mode, restore budgets, stale scans, alerts, protection,
 * performance caps, debug logs and category resolution. A typical test places mobs at chosen x
 * offsets from a player at the origin, sets the reported TPS through the console, runs cycle(),
 * which is 30 ticks, and asserts hasAI or another flag. Distances rest on the sample spigot.yml,
 * where monsters have a 32 m activation range.
 */
package com.example.aitpscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import com.example.standin.StandInMob;
import org.bukkit.entity.EntityType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The cycle that limits far mobs on low TPS and restores them. */
class ThrottleCycleTest {
    /**
     * Tests append more keys to this text with two-space indents, so they land under settings.
     */
    private static final String REMOVE_AI = "settings:\n  distance:\n    outside-safe-zone: [remove-ai]\n";

    @TempDir
    File folder;

    @Test
    void lowTpsLimitsTargetMobsOutsideTheSafeZoneAndRecoveryRestoresThem() {
        TestServer test = TestServer.start(folder, REMOVE_AI);
        test.player("Steve", 0);
        // With the 32 m monster range, the zombie at x = 30 is inside Steve's zone and the one at
        // x = 40 is outside. The cow is untouched because animals are not a default target.
        StandInMob near = test.spawn(EntityType.ZOMBIE, 30);
        StandInMob far = test.spawn(EntityType.ZOMBIE, 40);
        StandInMob cow = test.spawn(EntityType.COW, 100);
        // At the starting TPS of 20, a cycle limits nothing.
        test.cycle();
        assertTrue(far.hasAI());

        // TPS 18 is already low enough to turn the throttle on with the default thresholds.
        test.run("tps 18");
        test.cycle();
        assertTrue(near.hasAI());
        assertFalse(far.hasAI());
        assertTrue(cow.hasAI());

        test.run("tps 20");
        test.cycle();
        assertTrue(far.hasAI());
    }

    @Test
    void safeZoneIsTheWorldsActivationRangePlusOffsetAndAtLeastEightWithSlots() {
        // Worked ranges: in the world, monsters get 32 − 10 = 22, so a zombie at x = 21 stays
        // inside and one at x = 23 is outside. Raiders get 64 − 60 = 4, yet the pillager at 7
        // keeps AI while the one at 9 loses it, so their zone is 8. Nether monsters get 16 − 10 =
        // 6, so the zombie at 7 is outside.
        TestServer test = new TestServer(folder, TestServer.SPIGOT
                + "  world_nether:\n    entity-activation-range:\n      monsters: 16\n", """
                settings:
                  distance:
                    outside-safe-zone: [remove-ai]
                  targets:
                    monsters:
                      safe-zone-offset: -10
                    raiders:
                      safe-zone-offset: -60
                      safe-zone-max: 2
                """);
        test.enable();
        test.player("Steve", 0);
        test.server.player("Alex", "world_nether", 0, 64, 0, false, Set.of());
        StandInMob inside = test.spawn(EntityType.ZOMBIE, 21);
        StandInMob outside = test.spawn(EntityType.ZOMBIE, 23);
        StandInMob raiderInside = test.spawn(EntityType.PILLAGER, 7);
        StandInMob raiderOutside = test.spawn(EntityType.PILLAGER, 9);
        StandInMob netherOutside = test.server.spawn(EntityType.ZOMBIE, "world_nether", 7, 64, 0, mob -> { });
        test.run("tps 12");
        test.cycle();
        assertTrue(inside.hasAI() && raiderInside.hasAI());
        assertFalse(outside.hasAI() || raiderOutside.hasAI() || netherOutside.hasAI());
    }

    @Test
    void withNoPlayerInAWorldEveryTargetMobThereIsLimited() {
        // The nether has no player, so the zombie at x = 1 is limited even though it is near the
        // origin.
        TestServer test = TestServer.start(folder, REMOVE_AI);
        test.player("Steve", 0);
        StandInMob nether = test.server.spawn(EntityType.ZOMBIE, "world_nether", 1, 64, 0, mob -> { });
        test.run("tps 12");
        test.cycle();
        assertFalse(nether.hasAI());
    }

    @Test
    void eachEffectIsAppliedAndUndoneToTheMobsOwnValue() {
        // Four effects without remove-ai, with animals enabled, so the cows keep their AI while
        // every other flag is changed.
        TestServer test = TestServer.start(folder, """
                settings:
                  distance:
                    outside-safe-zone: [remove-awareness, disable-collisions, disable-breeding, remove-random-movement]
                  targets:
                    animals: true
                """);
        StandInMob cow = test.spawn(EntityType.COW, 100);
        StandInMob shy = test.spawn(EntityType.COW, 200);
        // Shy starts with collisions and breeding already off. Restoring must keep those values,
        // not switch them on.
        shy.setCollidable(false);
        shy.setBreed(false);
        // Moves Steve next to the cow so it can target him, then back to the origin, which leaves
        // the cow outside the 32 m animal zone.
        test.player("Steve", 99);
        cow.setTarget(test.server.player("Steve"));
        test.player("Steve", 0);
        test.run("tps 12");
        test.cycle();
        assertFalse(cow.isAware() || cow.isCollidable() || cow.canBreed() || cow.hasWanderGoal());
        assertTrue(cow.hasAI());

        test.run("tps 20");
        test.cycle();
        assertTrue(cow.isAware() && cow.isCollidable() && cow.canBreed() && cow.hasWanderGoal());
        // The target set before limiting is cleared when awareness comes back.
        assertNull(cow.getTarget());
        // Shy's own false values survive the restore, while the wander goal it had is given back.
        assertFalse(shy.isCollidable() || shy.canBreed());
        assertTrue(shy.hasWanderGoal());
    }

    @Test
    void removeAiWithRandomMovementGivesBothBack() {
        // Remove-ai combined with remove-random-movement; restoring must bring back both.
        TestServer test = TestServer.start(folder, "settings:\n  distance:\n    outside-safe-zone: [remove-ai, remove-random-movement]\n");
        StandInMob zombie = test.spawn(EntityType.ZOMBIE, 100);
        test.run("tps 12");
        test.cycle();
        assertFalse(zombie.hasAI() || zombie.hasWanderGoal());
        test.run("tps 20");
        test.cycle();
        assertTrue(zombie.hasAI() && zombie.hasWanderGoal());
    }

    @Test
    void perTargetEffectsOverrideTheGlobalListAndDisabledTargetsAreNeverTouched() {
        // Monsters replace the global list with disable-collisions, so the zombie keeps its AI.
        // The squid uses the global remove-ai, and the villager's category is not enabled, so it
        // keeps both AI and collisions.
        TestServer test = TestServer.start(folder, """
                settings:
                  distance:
                    outside-safe-zone: [remove-ai]
                  targets:
                    monsters:
                      distance:
                        outside-safe-zone: [disable-collisions]
                """);
        StandInMob zombie = test.spawn(EntityType.ZOMBIE, 100);
        StandInMob squid = test.spawn(EntityType.SQUID, 100);
        StandInMob villager = test.spawn(EntityType.VILLAGER, 100);
        test.run("tps 12");
        test.cycle();
        assertTrue(zombie.hasAI());
        assertFalse(zombie.isCollidable());
        assertFalse(squid.hasAI());
        assertTrue(villager.hasAI() && villager.isCollidable());
    }

    @Test
    void aPlayerWhoWalksUpRestoresAndWhoLeavesLimitsAgain() {
        TestServer test = TestServer.start(folder, REMOVE_AI);
        test.player("Steve", 0);
        StandInMob zombie = test.spawn(EntityType.ZOMBIE, 100);
        test.run("tps 12");
        test.cycle();
        assertFalse(zombie.hasAI());
        // At x = 95 the zombie at 100 is 5 m from Steve, so the next cycle restores it. Moving
        // back to 0 limits it again.
        test.player("Steve", 95);
        test.cycle();
        assertTrue(zombie.hasAI());
        test.player("Steve", 0);
        test.cycle();
        assertFalse(zombie.hasAI());
    }

    @Test
    void throttleOffRestoresAtMostTheBudgetPerCycleNearestFirst() {
        // Restores at most 2 mobs per cycle once the throttle goes off.
        TestServer test = TestServer.start(folder, REMOVE_AI + "  restore:\n    on-throttle-off: 2\n");
        test.player("Steve", 0);
        // The zombies are listed at 300, 100, 200 and 400. The one cycle with the throttle off
        // restores the two nearest to Steve, at 100 and 200, giving false, true, true, false.
        List<StandInMob> mobs = List.of(test.spawn(EntityType.ZOMBIE, 300), test.spawn(EntityType.ZOMBIE, 100),
                test.spawn(EntityType.ZOMBIE, 200), test.spawn(EntityType.ZOMBIE, 400));
        test.run("tps 12");
        test.cycle();
        assertTrue(mobs.stream().noneMatch(StandInMob::hasAI));
        test.run("tps 20");
        test.cycle();
        assertEquals(List.of(false, true, true, false), mobs.stream().map(StandInMob::hasAI).toList());
        // The next cycle restores the remaining two.
        test.cycle();
        assertTrue(mobs.stream().allMatch(StandInMob::hasAI));
    }

    @Test
    void theChunkScanRestoresUnmanagedStaleMobsNearPlayers() {
        // Rebuilds the chunk ring every cycle and allows no restores on chunk load, so only the
        // rotating chunk scan can restore here.
        TestServer test = TestServer.start(folder, REMOVE_AI + """
                  performance:
                    stale-restore-chunk-ring-rebuild-cycles: 1
                    max-stale-restores-on-chunk-load-per-cycle: 0
                """);
        test.player("Steve", 0);
        // Both zombies start without AI. The scan restores the one 20 m from Steve but leaves the
        // one at 400.
        StandInMob stale = test.spawnWithoutAi(EntityType.ZOMBIE, 20);
        StandInMob farAway = test.spawnWithoutAi(EntityType.ZOMBIE, 400);
        test.cycle();
        assertTrue(stale.hasAI());
        assertFalse(farAway.hasAI());
    }

    @Test
    void sustainDelaysShowArmingAndReleasing() throws Exception {
        // Waits 1 second both before turning the throttle on and before turning it off.
        TestServer test = TestServer.start(folder, REMOVE_AI
                + "  tps:\n    activate-after-seconds: 1\n    deactivate-after-seconds: 1\n");
        StandInMob zombie = test.spawn(EntityType.ZOMBIE, 100);
        test.run("tps 12");
        test.cycle();
        // While waiting, status shows ARMING and the zombie still has AI.
        assertTrue(test.run("aic status").contains("Throttle ARMING ("), test.output());
        assertTrue(zombie.hasAI());
        // A cycle alone does not end the wait, so the test sleeps 1.1 s of real time before the
        // next cycle.
        Thread.sleep(1100);
        test.cycle();
        assertFalse(zombie.hasAI());
        test.run("tps 20");
        test.cycle();
        // After TPS recovers, status shows RELEASING and the zombie stays limited until the delay
        // has passed.
        assertTrue(test.run("aic status").contains("Throttle RELEASING ("), test.output());
        assertFalse(zombie.hasAI());
        Thread.sleep(1100);
        test.cycle();
        assertTrue(zombie.hasAI());
        assertTrue(test.run("aic status").contains("Throttle OFF"), test.output());
    }

    @Test
    void hysteresisKeepsTheLevelBetweenTheThresholds() {
        // Activates at 18 and releases only above 18 + 1.5 = 19.5.
        TestServer test = TestServer.start(folder, REMOVE_AI + "  tps:\n    activate-below: 18\n    hysteresis: 1.5\n");
        StandInMob zombie = test.spawn(EntityType.ZOMBIE, 100);
        // 18.5 is above the threshold, so nothing happens. 18 turns the throttle on, 19.5 keeps it
        // on, and 19.6 turns it off.
        test.run("tps 18.5");
        test.cycle();
        assertTrue(zombie.hasAI());
        test.run("tps 18");
        test.cycle();
        assertFalse(zombie.hasAI());
        test.run("tps 19.5");
        test.cycle();
        assertFalse(zombie.hasAI());
        test.run("tps 19.6");
        test.cycle();
        assertTrue(zombie.hasAI());
    }

    @Test
    void alwaysModeLimitsRegardlessOfTpsWithoutAlerts() {
        // Always mode with action-bar alerts enabled, to show always mode sends no alerts.
        TestServer test = TestServer.start(folder, REMOVE_AI
                + "  mode:\n    type: always\n  alerts:\n    action-bar:\n      enabled: true\n");
        test.player("Steve", 0);
        StandInMob zombie = test.spawn(EntityType.ZOMBIE, 100);
        test.cycle();
        assertFalse(zombie.hasAI());
        assertFalse(test.output().contains("action bar"), test.output());
    }

    @Test
    void levelChangesAlertPlayersHoldingThePermission() {
        TestServer test = TestServer.start(folder, REMOVE_AI + "  alerts:\n    action-bar:\n      enabled: true\n");
        test.player("Steve", 0);
        test.server.player("Alex", "world", 0, 64, 0, false, Set.of());
        test.run("tps 12");
        // Runs the cycle as a console line so the returned text holds only what the cycle printed.
        String throttled = test.run("tick 30");
        // Steve, added by TestServer.player with the true flag, gets the alert. Alex, added with
        // false and no permissions, does not.
        assertTrue(throttled.contains("[action bar to Steve] [AIC] Throttle on (TPS 12.00, safe 16–64m (Paper, world), TPS)"), throttled);
        assertFalse(throttled.contains("to Alex"), throttled);
        test.run("tps 20");
        assertTrue(test.run("tick 30").contains("[action bar to Steve] [AIC] Throttle off (TPS 20.00)"), test.output());
    }

    @Test
    void protectedMobsAndExcludedWorldsAreNeverLimited() throws Exception {
        TestServer test = TestServer.start(folder, """
                settings:
                  distance:
                    outside-safe-zone: [remove-ai]
                  targets:
                    animals: true
                  protection:
                    protect-entity-types: [skeleton]
                    protect-metadata-keys: [Pet]
                """);
        // Kept mobs: a protected type, a named zombie, a tamed wolf, and a zombie with "pet"
        // metadata, which matches the configured Pet regardless of case.
        List<StandInMob> kept = List.of(test.spawn(EntityType.SKELETON, 100),
                test.server.spawn(EntityType.ZOMBIE, "world", 100, 64, 0, mob -> mob.customName(net.kyori.adventure.text.Component.text("Bob"))),
                test.server.spawn(EntityType.WOLF, "world", 100, 64, 0, mob -> mob.setTamed(true)),
                test.server.spawn(EntityType.ZOMBIE, "world", 100, 64, 0, mob -> mob.addMetadata("pet")));
        // An untamed wolf is limited as an animal. The nether zombie is limited because no player
        // is there.
        StandInMob wolf = test.spawn(EntityType.WOLF, 100);
        StandInMob nether = test.server.spawn(EntityType.ZOMBIE, "world_nether", 1, 64, 0, mob -> { });
        test.run("tps 12");
        test.cycle();
        assertTrue(kept.stream().allMatch(StandInMob::hasAI));
        assertFalse(wolf.hasAI() || nether.hasAI());

        // The exclusion uses the minecraft: prefix. Reloading restores the nether zombie, and the
        // next two cycles leave it alone.
        test.writeConfig(REMOVE_AI + "  worlds:\n    exclude: [minecraft:world_nether]\n");
        test.run("aic reload");
        test.cycle();
        assertTrue(nether.hasAI());
        test.cycle();
        assertTrue(nether.hasAI());
    }

    @Test
    void performanceCapsBoundTheBurstAndTheScan() {
        // Caps how many mobs a cycle scans and how many extra limits it may add.
        TestServer test = TestServer.start(folder, REMOVE_AI
                + "  performance:\n    max-mobs-per-cycle: 50\n    max-burst-throttles-per-cycle: 5\n");
        for (int i = 0; i < 60; i++) {
            test.spawn(EntityType.ZOMBIE, 100 + i);
        }
        test.run("tps 12");
        test.cycle();
        // The first cycle limits 55 of the 60 zombies, and the next cycle limits the rest.
        assertTrue(test.run("aic status").contains("Mobs 60  ·  Limited 55"), test.output());
        test.cycle();
        assertTrue(test.run("aic status").contains("Mobs 60  ·  Limited 60"), test.output());
    }

    @Test
    void debugLogsLevelChangesAndTickSummaries() {
        // The debug block is at the top level, not under settings. A summary interval of 1 tick
        // logs each change.
        TestServer test = TestServer.start(folder, REMOVE_AI + "debug:\n  enabled: true\n  summary-interval-ticks: 1\n");
        test.spawn(EntityType.ZOMBIE, 100);
        test.run("tps 12");
        String log = test.run("tick 30");
        assertTrue(log.contains("[AITPSControl] Throttle level changed: NORMAL -> THROTTLED (TPS: 12.00)"), log);
        assertTrue(log.contains("[AITPSControl] Tick changes - throttled: 1 {minecraft:zombie=1}, restored: 0 {-}"), log);
    }

    @Test
    void safeZoneSlotsStayWithTheirHolderUntilAnotherIsCloserByTheMargin() {
        // One in-zone slot for monsters, so only one zombie near Steve may keep its AI.
        TestServer test = TestServer.start(folder, REMOVE_AI + "  targets:\n    monsters:\n      safe-zone-max: 1\n");
        test.player("Steve", 0);
        // The zombie at 10 is nearer, so it takes the slot and the one at 12 is limited.
        StandInMob first = test.spawn(EntityType.ZOMBIE, 10);
        StandInMob second = test.spawn(EntityType.ZOMBIE, 12);
        test.run("tps 12");
        test.cycle();
        assertTrue(first.hasAI());
        assertFalse(second.hasAI());
        // At 11.6 the holder is 1.6 m away and the other 0.4 m, nearer by 1.2 m, which is not
        // enough to move the slot. At 13 the gap is 3 against 1, nearer by 2 m, and the slot
        // moves.
        test.player("Steve", 11.6);
        test.cycle();
        assertTrue(first.hasAI());
        assertFalse(second.hasAI());
        test.player("Steve", 13);
        test.cycle();
        assertFalse(first.hasAI());
        assertTrue(second.hasAI());
    }

    @Test
    void perTypeBucketsGiveEachMobTypeItsOwnSlots() {
        // The %s is filled with false, then true, giving the category mode, then the per-type
        // mode, with one monster slot.
        String config = REMOVE_AI + "  targets:\n    safe-zone-max-per-mob-type: %s\n    monsters:\n      safe-zone-max: 1\n";
        for (boolean perType : new boolean[] {false, true}) {
            // Each run needs its own folder, because a server writes its config and files into the
            // folder it is given.
            File serverFolder = new File(folder, "per-type-" + perType);
            serverFolder.mkdir();
            TestServer test = TestServer.start(serverFolder, config.formatted(perType));
            test.player("Steve", 0);
            StandInMob zombie = test.spawn(EntityType.ZOMBIE, 10);
            StandInMob skeleton = test.spawn(EntityType.SKELETON, 12);
            test.run("tps 12");
            test.cycle();
            assertTrue(zombie.hasAI());
            // With one shared monster slot, the zombie at 10 takes it and the skeleton at 12 is
            // limited. Per type, the skeleton gets its own slot and keeps AI.
            assertEquals(perType, skeleton.hasAI());
        }
    }

    @Test
    void mobsResolveToTheirCategoryFirstMatchWins() throws Exception {
        TestServer test = new TestServer(folder, TestServer.SPIGOT, null);
        // Empty settings give the default target categories.
        MobTargetSettings targets = test.settings("settings: {}\n").targets();
        // Blaze and phantom resolve to FLYING_MONSTERS rather than MONSTERS, wolf to ANIMALS,
        // pillager to RAIDERS, and bat and iron golem to MISC.
        Object[][] cases = {{EntityType.VILLAGER, TargetCategory.VILLAGERS}, {EntityType.SQUID, TargetCategory.WATER},
            {EntityType.WOLF, TargetCategory.ANIMALS}, {EntityType.PILLAGER, TargetCategory.RAIDERS},
            {EntityType.BLAZE, TargetCategory.FLYING_MONSTERS}, {EntityType.ZOMBIE, TargetCategory.MONSTERS},
            {EntityType.PHANTOM, TargetCategory.FLYING_MONSTERS}, {EntityType.BAT, TargetCategory.MISC},
            {EntityType.IRON_GOLEM, TargetCategory.MISC}};
        for (Object[] c : cases) {
            StandInMob mob = test.spawn((EntityType) c[0], 0);
            assertEquals(c[1], targets.categoryFor(mob).orElseThrow(), c[0].toString());
        }
    }
}
