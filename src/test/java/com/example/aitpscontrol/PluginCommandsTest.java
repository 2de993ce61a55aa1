/*
 * Checks the plug-in's lifecycle and its /aic commands as a server owner meets them: enable with
 * the bundled or an existing config, warnings while the config loads, status, reload,
 * recover-stale, usage and permission errors, and disable. Tests read the console text that run or
 * output returns, with colour codes stripped, and assert substrings or their order. Counting
 * handlers with HandlerList shows that reload leaves one listener per event type and that stop
 * unregisters them. Distances rest on the sample spigot.yml written by TestServer.start.
 */
package com.example.aitpscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Set;

import com.example.standin.StandInMob;
import org.bukkit.entity.EntityType;
import org.bukkit.event.HandlerList;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Enable, disable and the /aic commands, as a server owner uses them. */
class PluginCommandsTest {
    @TempDir
    File folder;

    @Test
    void enableWritesTheBundledConfigOnceAndLogsRangesThenEnabled() throws Exception {
        // A null config makes enable write the bundled config.yml.
        TestServer test = TestServer.start(folder, null);
        String log = test.output();
        // 16–64m is the smallest and largest activation range in the sample spigot.yml: misc and
        // water 16, raiders 64.
        assertTrue(log.contains("[AITPSControl] [config] Safe zone base from Paper spigot.yml (world): 16–64m"), log);
        assertTrue(log.contains("[config] Safe zone base from Paper spigot.yml (world_nether): 16–64m"), log);
        assertTrue(log.contains("AITPSControl enabled (mode=TPS)."), log);
        assertFalse(log.contains("WARN"), log);
        assertTrue(Files.readString(test.configFile()).contains("- remove-ai"));

        // Overwrites the config and restarts on the same folder. The restart must read this file
        // and not replace it with the bundled one, which the final assertEquals confirms.
        Files.writeString(test.configFile(), "settings:\n  mode:\n    type: always\n");
        test.run("stop");
        // A null config here writes nothing, so the edited file from the first run is the one the
        // restart reads.
        TestServer restarted = new TestServer(folder, TestServer.SPIGOT, null);
        restarted.enable();
        assertTrue(restarted.output().contains("AITPSControl enabled (mode=ALWAYS)."), restarted.output());
        assertEquals("settings:\n  mode:\n    type: always\n", Files.readString(test.configFile()));
    }

    @Test
    void enableWithoutSpigotYmlWarnsAndUsesBuiltInRanges() {
        // No spigot.yml is written, so the plug-in warns and falls back to its built-in ranges,
        // which still span 16–64m.
        TestServer test = new TestServer(folder, null, null);
        test.enable();
        String log = test.output();
        assertTrue(log.contains("(world): 16–64m"), log);
        assertTrue(log.contains("WARN]: [AITPSControl] [config] spigot.yml not found at "), log);
    }

    @Test
    void configWarningsFollowTheRangeLinesAndPrecedeEnabled() {
        // Holds one renamed section key, a removed mode, a renamed restore section and an unknown
        // effect, each of which must produce its own warning.
        TestServer test = TestServer.start(folder, """
                settings:
                  mode:
                    type: player
                  protection:
                    entity-ids: [zombie]
                  restore:
                    on-level-down:
                      restores-per-cycle: 5
                  distance:
                    outside-safe-zone: [remove-ai, fly-away]
                """);
        String log = test.output();
        // Each index is -1 if its message is missing, which breaks the chain of comparisons below.
        // Note that the unknown-effect warning must come before the restore rename.
        int ranges = log.indexOf("Safe zone base");
        int legacy = log.indexOf("settings.protection.entity-ids was renamed to settings.protection.protect-entity-types; using old value.");
        int mode = log.indexOf("settings.mode.type \"player\" was removed; using tps.");
        int renamed = log.indexOf("settings.restore.on-level-down was renamed to on-throttle-off; using old value.");
        int unknown = log.indexOf("Unknown outside-safe-zone effect \"fly-away\" at settings.distance.outside-safe-zone");
        int enabled = log.indexOf("AITPSControl enabled (mode=TPS).");
        assertTrue(ranges >= 0 && ranges < legacy && legacy < mode && mode < unknown && unknown < renamed
                && renamed < enabled, log);
    }

    @Test
    void statusShowsThrottleTpsAndLimitedMobsByType() {
        TestServer test = TestServer.start(folder, null);
        // Before any TPS change, status shows the throttle off at the reported 20.00.
        assertTrue(test.run("aic status").contains("[AIC] Throttle OFF  ·  TPS 20.00"), test.output());
        test.player("Steve", 0);
        // The zombie at x = 10 is inside Steve's 32 m monster zone and the one at x = 100 is
        // outside it. Cows are not a default target, so status reports 3 mobs, of which 1 is
        // limited.
        test.spawn(EntityType.ZOMBIE, 10);
        test.spawn(EntityType.ZOMBIE, 100);
        test.spawn(EntityType.COW, 120);
        test.run("tps 12");
        test.cycle();
        String status = test.run("aic status");
        assertTrue(status.contains("[AIC] Throttle ON  ·  TPS 12.00"), status);
        assertTrue(status.contains("Mobs 3  ·  Limited 1"), status);
        // Each per-type row shows count / limited, padded to a column, and the zombie row must
        // come before the cow row.
        assertTrue(status.indexOf("  zombie          2 / 1") < status.indexOf("  cow             1 / 0"), status);
    }

    @Test
    void reloadReadsTheEditedConfigRestoresAndKeepsOneListenerOfEachKind() throws Exception {
        TestServer test = TestServer.start(folder, null);
        // With no player in the world, the zombie is limited as soon as the throttle is on.
        StandInMob far = test.spawn(EntityType.ZOMBIE, 100);
        test.run("tps 12");
        test.cycle();
        assertFalse(far.hasAI());

        // Switches to always mode. Reloading restores the limited zombie before the new settings
        // apply.
        test.writeConfig("settings:\n  mode:\n    type: always\n  distance:\n    outside-safe-zone: [remove-ai]\n");
        assertTrue(test.run("aic reload").contains("AITPSControl configuration reloaded."), test.output());
        assertTrue(far.hasAI());
        // One handler per event after reload shows the old listeners were removed and not doubled.
        assertEquals(1, HandlerList.count(CreatureSpawnEvent.class));
        assertEquals(1, HandlerList.count(EntityDamageByEntityEvent.class));
        assertTrue(test.run("aic status").contains("Throttle ALWAYS"), test.output());
        // In always mode TPS 20 does not matter, and the next cycle limits the zombie again.
        test.run("tps 20");
        test.cycle();
        assertFalse(far.hasAI());
    }

    @Test
    void recoverStaleRestoresStaleTargetMobsOnly() {
        // Excludes the nether, so a NoAI zombie there is not a target.
        TestServer test = TestServer.start(folder, "settings:\n  distance:\n    outside-safe-zone: [remove-ai]\n"
                + "  worlds:\n    exclude: [world_nether]\n");
        test.player("Steve", 0);
        test.run("tps 12");
        StandInMob limited = test.spawn(EntityType.ZOMBIE, 100);
        test.cycle();
        // Only the first two mobs count as stale targets. The named zombie, the cow, which is not
        // a default target, and the zombie in the excluded nether must keep their NoAI.
        StandInMob spawnedWithoutAi = test.spawnWithoutAi(EntityType.ZOMBIE, 5);
        StandInMob named = test.server.spawn(EntityType.ZOMBIE, "world", 6, 64, 0, mob -> {
            mob.setAI(false);
            mob.customName(net.kyori.adventure.text.Component.text("Bob"));
        });
        StandInMob cow = test.spawnWithoutAi(EntityType.COW, 7);
        StandInMob nether = test.server.spawn(EntityType.ZOMBIE, "world_nether", 8, 64, 0, mob -> mob.setAI(false));

        // The reply counts the limited zombie and the zombie spawned without AI: 2.
        assertTrue(test.run("aic recover-stale").contains("Recovered AI for 2 loaded target mob(s) with NoAI."),
                test.output());
        test.server.tick(5);
        assertTrue(limited.hasAI() && spawnedWithoutAi.hasAI());
        assertFalse(named.hasAI() || cow.hasAI() || nether.hasAI());
    }

    @Test
    void wrongArgumentsGiveTheUsageAndMissingPermissionIsRefused() {
        TestServer test = TestServer.start(folder, null);
        // No subcommand, an unknown subcommand and an extra argument all print the same usage
        // line.
        for (String line : new String[] {"aic", "aic foo", "aic status extra"}) {
            assertEquals("Usage: /aic <reload|status|recover-stale>\n", test.run(line), line);
        }
        // Alex holds only aitpscontrol.status, so status works and the other two subcommands are
        // refused.
        test.server.player("Alex", "world", 0, 64, 0, false, Set.of("aitpscontrol.status"));
        assertTrue(test.run("as Alex aic status").contains("[to Alex] [AIC] Throttle OFF"), test.output());
        // A zombie without AI lets the check after the loop show that a refused recover-stale
        // changed nothing.
        StandInMob stale = test.server.spawn(EntityType.ZOMBIE, "world", 500, 64, 0, mob -> { });
        stale.setAI(false);
        for (String sub : new String[] {"reload", "recover-stale"}) {
            // The missing permission named in the reply is aitpscontrol followed by the
            // subcommand.
            assertEquals("[to Alex] You do not have permission: aitpscontrol." + sub + "\n", test.run("as Alex aic " + sub));
        }
        assertFalse(stale.hasAI());
    }

    @Test
    void disableRestoresEveryLimitedMobAtOnceAndRemovesTheListeners() {
        // Three effects at once, so disable must undo AI, awareness and collisions.
        TestServer test = TestServer.start(folder, "settings:\n  distance:\n    outside-safe-zone:"
                + " [remove-ai, remove-awareness, disable-collisions]\n");
        StandInMob far = test.spawn(EntityType.ZOMBIE, 100);
        test.run("tps 12");
        test.cycle();
        assertFalse(far.hasAI() || far.isAware() || far.isCollidable());

        // Stop restores every limited mob at once, with no cycle in between.
        assertTrue(test.run("stop").contains("[AITPSControl] AITPSControl disabled."), test.output());
        assertTrue(far.hasAI() && far.isAware() && far.isCollidable());
        assertEquals(0, HandlerList.count(CreatureSpawnEvent.class));
        assertEquals(0, HandlerList.count(EntityDamageByEntityEvent.class));
    }
}
