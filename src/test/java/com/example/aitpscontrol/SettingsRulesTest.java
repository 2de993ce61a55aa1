/*
 * Parses settings straight from YAML through TestServer.settings, without enabling the plug-in,
 * and checks how PluginSettings resolves old and new keys, applies floors, reads the per-type
 * safe-zone switch and effect lists, and which texts validateWarnings returns. Most assertions
 * pair a value read from PluginSettings with the warning that explains it. The last two tests
 * build a server only for its spigot.yml and worlds. They then call
 * PaperActivationRangeSource.load directly with a list that collects warnings, to show how
 * built-in ranges, the default section and per-world sections combine.
 */
package com.example.aitpscontrol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** config.yml and spigot.yml parsing that the jobs rest on. */
class SettingsRulesTest {
    @TempDir
    File folder;

    @Test
    void legacyAndRenamedKeysWarnAndPickTheRightValue() throws Exception {
        // No config.yml is written; each settings call parses its own YAML string into a temporary
        // file.
        TestServer test = new TestServer(folder, TestServer.SPIGOT, null);
        // Sets several old keys next to their replacements, so each pair shows which one wins and
        // what warning it gives.
        PluginSettings both = test.settings("""
                settings:
                  protection:
                    protect-entity-types: [skeleton]
                    entity-ids: [zombie]
                    non-vanilla-metadata-keys: [Custom]
                  restore:
                    on-throttle-off:
                      restores-per-cycle: 7
                    on-level-down:
                      restores-per-cycle: 3
                  targets:
                    safe-zone-max-mode: per-type
                  performance:
                    stale-restore-scan-interval-cycles: 4
                    stale-restore-scan-radius-blocks: 64
                """);
        // The new key wins: only skeleton is protected and the old zombie entry is ignored.
        assertEquals(java.util.Set.of(NamespacedKey.minecraft("skeleton")), both.protectEntityTypes());
        // The old metadata key is used because the new one is absent, and its value comes back
        // lower-cased.
        assertEquals(java.util.Set.of("custom"), both.protectMetadataKeys());
        // The nested 7 under on-throttle-off wins over the 3 under the old on-level-down key.
        assertEquals(7, both.restoreOnThrottleOffPerCycle());
        // The old safe-zone-max-mode key is still read, but it comes with a request to update the
        // config.
        assertEquals(SafeZoneMaxMode.PER_TYPE, both.targets().safeZoneMaxMode());
        assertEquals(64, both.staleRestoreScanRadiusBlocks());
        List<String> warnings = both.validateWarnings();
        for (String expected : List.of(
                "settings.protection.entity-ids was renamed to settings.protection.protect-entity-types; old key ignored.",
                "settings.protection.non-vanilla-metadata-keys was renamed to settings.protection.protect-metadata-keys; using old value.",
                "settings.restore.on-level-down.restores-per-cycle was renamed; old key ignored.",
                "settings.restore.on-throttle-off.restores-per-cycle was flattened to settings.restore.on-throttle-off; using nested value.",
                "settings.targets.safe-zone-max-mode was renamed to settings.targets.safe-zone-max-per-mob-type; please update config.yml.",
                "stale-restore-scan-interval-cycles was replaced by stale-restore-chunks-per-cycle (rotating chunk scan every plugin cycle); old key ignored.")) {
            assertTrue(warnings.contains(expected), expected + " in " + warnings);
        }
        // The flat integer form of on-throttle-off is read directly.
        assertEquals(12, test.settings("settings:\n  restore:\n    on-throttle-off: 12\n").restoreOnThrottleOffPerCycle());
        // When both radius keys are set, the chunk-radius value of 4 wins over the scan-radius
        // value of 64.
        assertEquals(4, test.settings("settings:\n  performance:\n    stale-restore-scan-radius-blocks: 64\n"
                + "    stale-restore-chunk-radius-blocks: 4\n").staleRestoreScanRadiusBlocks());
    }

    @Test
    void numbersAreClampedToTheirFloors() throws Exception {
        TestServer test = new TestServer(folder, TestServer.SPIGOT, null);
        // Every value here is below its floor or of an unexpected kind.
        PluginSettings settings = test.settings("""
                settings:
                  tps:
                    activate-after-seconds: -5
                    hysteresis: "2"
                  restore:
                    check-interval-ticks: 0
                    on-throttle-off: 0
                  targets:
                    monsters:
                      safe-zone-offset: 4
                      safe-zone-max: -3
                  performance:
                    max-mobs-per-cycle: 10
                    max-burst-throttles-per-cycle: -1
                    candidate-resync-interval-ticks: 1
                """);
        // -5 seconds becomes 0.
        assertEquals(0.0, settings.tpsActivateAfterSeconds());
        // The quoted "2" comes out as 1.0, not 2.0.
        assertEquals(1.0, settings.tpsHysteresisMargin());
        // Check interval 0 and on-throttle-off 0 each become 1.
        assertEquals(1, settings.checkIntervalTicks());
        assertEquals(1, settings.restoreOnThrottleOffPerCycle());
        // Max mobs 10 becomes 50, burst -1 becomes 50, and resync interval 1 becomes 20.
        assertEquals(50, settings.maxMobsPerCycle());
        assertEquals(50, settings.maxBurstThrottlesPerCycle());
        assertEquals(20, settings.candidateResyncIntervalTicks());
        // -3 becomes -1, which the warning calls unlimited in-zone exempt. A positive offset of 4
        // becomes 0.
        assertEquals(-1, settings.targets().monsters().safeZoneMax());
        assertEquals(0.0, settings.targets().monsters().safeZoneOffset());
        List<String> warnings = settings.validateWarnings();
        assertTrue(warnings.contains("settings.targets.monsters.safe-zone-offset must be <= 0 (Paper base is used; positive values ignored)."));
        assertTrue(warnings.contains("settings.targets.monsters.safe-zone-max < -1 is invalid; using -1 (unlimited in-zone exempt)."));
        // A negative hysteresis is kept but draws a warning about flapping.
        assertTrue(test.settings("settings:\n  tps:\n    hysteresis: -1\n").validateWarnings()
                .contains("tps.hysteresis <= 0 may cause rapid throttle flapping."));
    }

    @Test
    void safeZoneMaxPerMobTypeTakesBooleansAndAliases() throws Exception {
        TestServer test = new TestServer(folder, TestServer.SPIGOT, null);
        // Pairs of input and expected mode. The booleans, the enum name, the entity-type and total
        // aliases, and an unknown word all resolve, and the unknown word falls back to CATEGORY.
        String[][] cases = {{"true", "PER_TYPE"}, {"false", "CATEGORY"}, {"PER_TYPE", "PER_TYPE"},
            {"entity-type", "PER_TYPE"}, {"total", "CATEGORY"}, {"sometimes", "CATEGORY"}};
        for (String[] c : cases) {
            PluginSettings settings = test.settings("settings:\n  targets:\n    safe-zone-max-per-mob-type: " + c[0] + "\n");
            assertEquals(SafeZoneMaxMode.valueOf(c[1]), settings.targets().safeZoneMaxMode(), c[0]);
        }
        // Of these inputs, the unknown word is the one checked for the invalid-value warning.
        assertTrue(test.settings("settings:\n  targets:\n    safe-zone-max-per-mob-type: sometimes\n").validateWarnings()
                .contains("settings.targets.safe-zone-max-per-mob-type \"sometimes\" is invalid; using false (shared cap per category)."));
    }

    @Test
    void effectListsAreTrimmedAndPerTargetListsOverrideTheGlobalOne() throws Exception {
        TestServer test = new TestServer(folder, TestServer.SPIGOT, null);
        // The global list has padding, mixed case and an empty entry. Animals use the global list,
        // monsters replace it, raiders give an empty distance section, and water is turned off.
        PluginSettings settings = test.settings("""
                settings:
                  distance:
                    outside-safe-zone: [" Remove-AI ", disable-collisions, ""]
                  targets:
                    animals: true
                    monsters:
                      distance:
                        outside-safe-zone: [remove-awareness]
                    raiders:
                      distance: {}
                    water: false
                """);
        MobTargetSettings targets = settings.targets();
        // " Remove-AI " matches after trimming and case folding and the empty entry adds nothing,
        // so animals get exactly the two global effects.
        assertEquals(new OutsideSafeZoneEffects(false, true, true, false, false), targets.animals().outsideEffects());
        assertEquals(new OutsideSafeZoneEffects(false, false, false, true, false), targets.monsters().outsideEffects());
        // A raiders target with an empty distance section ends up with no effects and draws the
        // warning below. Water, turned off, has none either.
        assertEquals(OutsideSafeZoneEffects.NONE, targets.raiders().outsideEffects());
        assertEquals(OutsideSafeZoneEffects.NONE, targets.water().outsideEffects());
        assertTrue(settings.validateWarnings().contains("settings.targets.raiders is enabled but has no outside-safe-zone"
                + " effects (set distance.outside-safe-zone on the target or under settings.distance)."));
        // With monsters off and no global list, nothing would ever be throttled, and a warning
        // says so.
        assertTrue(test.settings("settings:\n  targets:\n    monsters: false\n").validateWarnings()
                .contains("No outside-safe-zone effects configured (settings.distance or per-target distance); plugin will not throttle any mob."));
    }

    @Test
    void spigotRangesMergeBuiltInsDefaultsAndPerWorldSections() {
        // The default section sets monsters 40 and water -2. The World_Nether key, in different
        // case, still applies to world_nether and overrides animals only. The server object is
        // built only to write spigot.yml and create the worlds.
        new TestServer(folder, """
                world-settings:
                  default:
                    entity-activation-range:
                      monsters: 40
                      water: -2
                  World_Nether:
                    entity-activation-range:
                      animals: 8
                """, null);
        List<String> warnings = new ArrayList<>();
        PaperActivationRangeSource ranges = PaperActivationRangeSource.load(warnings);
        World world = Bukkit.getWorlds().get(0);
        World nether = Bukkit.getWorlds().get(1);
        assertEquals(40, ranges.activationRange(world, TargetCategory.MONSTERS));
        // Water -2 becomes 0 and produces the one warning checked below.
        assertEquals(0, ranges.activationRange(world, TargetCategory.WATER));
        // Raiders and animals are absent from the default section, so they keep the built-in 64
        // and 32.
        assertEquals(64, ranges.activationRange(world, TargetCategory.RAIDERS));
        assertEquals(32, ranges.activationRange(world, TargetCategory.ANIMALS));
        assertEquals(8, ranges.activationRange(nether, TargetCategory.ANIMALS));
        // Nether monsters come from the default section, 40, because the nether section sets only
        // animals.
        assertEquals(40, ranges.activationRange(nether, TargetCategory.MONSTERS));
        assertEquals(List.of("world-settings.default entity-activation-range.water < 0; using 0."), warnings);
        // Each world's line spans its smallest to largest range: 0 from the clamped water, 64 from
        // raiders.
        assertEquals(List.of("Safe zone base from Paper spigot.yml (world): 0–64m",
                "Safe zone base from Paper spigot.yml (world_nether): 0–64m"), ranges.startupLogLines());
    }

    @Test
    void spigotWithoutDefaultSectionWarnsAndUsesBuiltIns() {
        // Only a per-world section exists, setting misc to 4 in world.
        new TestServer(folder, "world-settings:\n  world:\n    entity-activation-range:\n      misc: 4\n", null);
        List<String> warnings = new ArrayList<>();
        PaperActivationRangeSource ranges = PaperActivationRangeSource.load(warnings);
        assertEquals(List.of("spigot.yml has no world-settings.default.entity-activation-range; using built-in defaults."), warnings);
        assertEquals(4, ranges.activationRange(Bukkit.getWorlds().get(0), TargetCategory.MISC));
        // The nether has no section, so it keeps the built-in misc range of 16.
        assertEquals(16, ranges.activationRange(Bukkit.getWorlds().get(1), TargetCategory.MISC));
    }
}
