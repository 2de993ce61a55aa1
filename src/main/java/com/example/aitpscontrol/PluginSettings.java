/*
 * Reads a Bukkit `FileConfiguration` once through `fromConfig` and keeps the result in final
 * fields, with accessors for the rest of the plugin. Each private reader applies a default, clamps
 * the value to a minimum, or resolves renamed and removed keys. Readers append notes to one shared
 * warnings list, and the constructor copies that list. `validateWarnings` later adds checks on the
 * resolved values and on the worlds loaded at that moment. The safe-zone queries combine the
 * control mode, the per-category target settings and the Paper activation-range source to decide
 * whether distance control applies to a mob and with what radius and effects.
 */
package com.example.aitpscontrol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Mob;

/** 플러그인 설정을 파싱해 불변 구조로 보관한다. */
public final class PluginSettings {

    private final boolean enabled;
    /**
     * Entries are trimmed and lower-cased when read. Each one is later compared against a world's
     * name, full key and key path, so one entry can match several forms of the same world.
     */
    private final Set<String> excludedWorldIdentifiers;
    private final ControlMode controlMode;
    /**
     * Not clamped, so any double from the config is kept as it is; the default is 18.0.
     */
    private final double tpsActivateBelow;
    /**
     * Clamped in `fromConfig` so it is never negative; a configured -5 becomes 0.0.
     */
    private final double tpsActivateAfterSeconds;
    private final double tpsDeactivateAfterSeconds;
    /**
     * Never negative. It is 1.0 when the key is missing or not numeric, and `tpsActivateExit` adds
     * it to the activate threshold.
     */
    private final double tpsHysteresisMargin;
    private final PaperActivationRangeSource paperActivation;
    /**
     * Stored unclamped, so 0 and negative values reach callers; `validateWarnings` reports both
     * cases.
     */
    private final int maxSafeZoneRestoresPerCycle;
    private final int checkIntervalTicks;
    /**
     * At least 1. The value can come from the flat key, a nested key or a legacy key; see
     * `readRestoreOnThrottleOffPerCycle`.
     */
    private final int restoreOnThrottleOffPerCycle;
    private final MobTargetSettings targets;
    /**
     * Holds lower-cased namespaced keys. Entries that `NamespacedKey.fromString` cannot parse are
     * dropped without a warning.
     */
    private final Set<NamespacedKey> protectEntityTypes;
    private final boolean protectNamedMobs;
    private final boolean protectTamedMobs;
    /**
     * Holds lower-cased, non-blank keys, wrapped as unmodifiable in `fromConfig`.
     */
    private final Set<String> protectMetadataKeys;
    private final boolean debug;
    private final int debugSummaryIntervalTicks;

    /**
     * At least 50 and 1200 by default. It also serves as the fallback for
     * `maxBurstThrottlesPerCycle`.
     */
    private final int maxMobsPerCycle;
    /**
     * Falls back to `maxMobsPerCycle` when the key is unset or not positive. It is not capped by
     * that value.
     */
    private final int maxBurstThrottlesPerCycle;
    private final boolean prioritizeUnmanagedScan;
    /**
     * Floored at 20, with a default of 200.
     */
    private final int candidateResyncIntervalTicks;
    private final int staleRestoreChunksPerCycle;
    private final int staleRestoreChunkRingRebuildCycles;
    /**
     * Not clamped, so a negative value such as -1 is kept; `validateWarnings` reports it.
     */
    private final int staleRestoreScanRadiusBlocks;
    /**
     * Floored at 0, so 0 is allowed here, unlike the other per-cycle limits.
     */
    private final int maxStaleRestoresOnChunkLoadPerCycle;
    private final boolean restoreOnPlayerAction;
    private final ActionBarAlertSettings actionBarAlerts;
    /**
     * Notes gathered while parsing. `validateWarnings` puts them first in every report.
     */
    private final List<String> configLoadWarnings;

    private PluginSettings(
            boolean enabled,
            Set<String> excludedWorldIdentifiers,
            ControlMode controlMode,
            double tpsActivateBelow,
            double tpsActivateAfterSeconds,
            double tpsDeactivateAfterSeconds,
            double tpsHysteresisMargin,
            PaperActivationRangeSource paperActivation,
            int maxSafeZoneRestoresPerCycle,
            int checkIntervalTicks,
            int restoreOnThrottleOffPerCycle,
            MobTargetSettings targets,
            Set<NamespacedKey> protectEntityTypes,
            boolean protectNamedMobs,
            boolean protectTamedMobs,
            Set<String> protectMetadataKeys,
            boolean debug,
            int debugSummaryIntervalTicks,
            int maxMobsPerCycle,
            int maxBurstThrottlesPerCycle,
            boolean prioritizeUnmanagedScan,
            int candidateResyncIntervalTicks,
            int staleRestoreChunksPerCycle,
            int staleRestoreChunkRingRebuildCycles,
            int staleRestoreScanRadiusBlocks,
            int maxStaleRestoresOnChunkLoadPerCycle,
            boolean restoreOnPlayerAction,
            ActionBarAlertSettings actionBarAlerts,
            List<String> configLoadWarnings) {
        this.enabled = enabled;
        this.excludedWorldIdentifiers = excludedWorldIdentifiers;
        this.controlMode = controlMode;
        this.tpsActivateBelow = tpsActivateBelow;
        this.tpsActivateAfterSeconds = tpsActivateAfterSeconds;
        this.tpsDeactivateAfterSeconds = tpsDeactivateAfterSeconds;
        this.tpsHysteresisMargin = tpsHysteresisMargin;
        this.paperActivation = paperActivation;
        this.maxSafeZoneRestoresPerCycle = maxSafeZoneRestoresPerCycle;
        this.checkIntervalTicks = checkIntervalTicks;
        this.restoreOnThrottleOffPerCycle = restoreOnThrottleOffPerCycle;
        this.targets = targets;
        this.protectEntityTypes = protectEntityTypes;
        this.protectNamedMobs = protectNamedMobs;
        this.protectTamedMobs = protectTamedMobs;
        this.protectMetadataKeys = protectMetadataKeys;
        this.debug = debug;
        this.debugSummaryIntervalTicks = debugSummaryIntervalTicks;
        this.maxMobsPerCycle = maxMobsPerCycle;
        this.maxBurstThrottlesPerCycle = maxBurstThrottlesPerCycle;
        this.prioritizeUnmanagedScan = prioritizeUnmanagedScan;
        this.candidateResyncIntervalTicks = candidateResyncIntervalTicks;
        this.staleRestoreChunksPerCycle = staleRestoreChunksPerCycle;
        this.staleRestoreChunkRingRebuildCycles = staleRestoreChunkRingRebuildCycles;
        this.staleRestoreScanRadiusBlocks = staleRestoreScanRadiusBlocks;
        this.maxStaleRestoresOnChunkLoadPerCycle = maxStaleRestoresOnChunkLoadPerCycle;
        this.restoreOnPlayerAction = restoreOnPlayerAction;
        this.actionBarAlerts = actionBarAlerts;
        // `List.copyOf` takes an unmodifiable snapshot. This is why `fromConfig` must pass the
        // list after every reader that appends to it has run.
        this.configLoadWarnings = List.copyOf(configLoadWarnings);
    }

    /**
     * Builds the settings in a fixed order. The shared warnings list is filled by the readers
     * called before the constructor and by several readers called inside the argument list. Java
     * evaluates those arguments left to right before the constructor copies the list, so warnings
     * from `MobTargetSettings.fromConfig` and the stale-restore readers are included.
     */
    public static PluginSettings fromConfig(FileConfiguration config) {
        List<String> configWarnings = new ArrayList<>();
        Set<NamespacedKey> protectEntityTypes = readProtectEntityTypes(config, configWarnings);
        Set<String> protectMetadataKeys = readProtectMetadataKeys(config, configWarnings);
        ControlMode controlMode = readControlMode(config.getString("settings.mode.type", "tps"), configWarnings);
        // Keys that are no longer supported only add a warning. Their values are never read.
        if (config.isSet("settings.protection.exclude-non-vanilla-mobs")) {
            configWarnings.add("settings.protection.exclude-non-vanilla-mobs was removed; use protect-metadata-keys instead (PDC is no longer scanned).");
        }
        if (config.isSet("settings.protection.protect-bosses")) {
            configWarnings.add("settings.protection.protect-bosses was removed; list boss types under protect-entity-types instead.");
        }

        // Accepted as is, with no bounds check.
        double tpsActivateBelow = config.getDouble("settings.tps.activate-below", 18.0);
        double tpsActivateAfterSeconds = Math.max(0.0, config.getDouble("settings.tps.activate-after-seconds", 0.0));
        double tpsDeactivateAfterSeconds = Math.max(0.0, config.getDouble("settings.tps.deactivate-after-seconds", 0.0));
        double tpsHysteresisMargin = readTpsHysteresisMargin(config);

        if (config.isSet("settings.players.activate-at")) {
            configWarnings.add("settings.players.activate-at was removed (player/mixed modes); ignored.");
        }
        if (config.isConfigurationSection("settings.villagers")) {
            configWarnings.add("settings.villagers was removed (isolated villager feature); ignored.");
        }
        if (config.isConfigurationSection("settings.recovery")) {
            configWarnings.add("settings.recovery was removed (stale NoAI restore on chunk load is always on in TPS mode); ignored.");
        }
        if (config.isSet("settings.restore.max-non-exempt-safe-zone-restores-per-cycle")) {
            configWarnings.add("settings.restore.max-non-exempt-safe-zone-restores-per-cycle was removed; "
                + "in-zone mobs over safe-zone-max are now always throttled.");
        }
        // Receives the warnings list so its own loading notes join the same report.
        PaperActivationRangeSource paperActivation = PaperActivationRangeSource.load(configWarnings);
        // Parsed before the target settings because `MobTargetSettings.fromConfig` takes these
        // effects as the default for categories.
        OutsideSafeZoneEffects defaultOutsideEffects = readDefaultOutsideEffects(config, configWarnings);
        // Values below 50 are raised: a configured 10 becomes 50, and a missing key gives 1200.
        int maxMobsPerCycle = Math.max(50, config.getInt("settings.performance.max-mobs-per-cycle", 1200));
        // Must follow `maxMobsPerCycle`, which is its fallback value.
        int maxBurstThrottlesPerCycle = readMaxBurstThrottlesPerCycle(config, maxMobsPerCycle);

        return new PluginSettings(
            config.getBoolean("settings.enabled", true),
            readExcludedWorlds(config.getStringList("settings.worlds.exclude")),
            controlMode,
            tpsActivateBelow,
            tpsActivateAfterSeconds,
            tpsDeactivateAfterSeconds,
            tpsHysteresisMargin,
            paperActivation,
            config.getInt("settings.restore.max-safe-zone-restores-per-cycle", 64),
            Math.max(1, config.getInt("settings.restore.check-interval-ticks", 30)),
            Math.max(1, readRestoreOnThrottleOffPerCycle(config, configWarnings)),
            MobTargetSettings.fromConfig(config, configWarnings, defaultOutsideEffects),
            protectEntityTypes,
            config.getBoolean("settings.protection.protect-named-mobs", true),
            config.getBoolean("settings.protection.protect-tamed-mobs", true),
            Collections.unmodifiableSet(protectMetadataKeys),
            config.getBoolean("debug.enabled", false),
            Math.max(1, config.getInt("debug.summary-interval-ticks", 20)),
            maxMobsPerCycle,
            maxBurstThrottlesPerCycle,
            config.getBoolean("settings.performance.prioritize-unmanaged-scan", true),
            Math.max(20, config.getInt("settings.performance.candidate-resync-interval-ticks", 200)),
            readStaleRestoreChunksPerCycle(config, configWarnings),
            readStaleRestoreChunkRingRebuildCycles(config, configWarnings),
            readStaleRestoreScanRadiusBlocks(config),
            Math.max(0, config.getInt("settings.performance.max-stale-restores-on-chunk-load-per-cycle", 80)),
            config.getBoolean("settings.restore.on-player-action", true),
            ActionBarAlertSettings.fromConfig(config),
            configWarnings);
    }

    /**
     * Resolves three possible locations, in this priority. The old nested key wins only when
     * neither new form is set. For example, only `on-level-down.restores-per-cycle: 10` returns 10
     * with a rename warning. If a new form is also present, the old key is ignored with a warning.
     * Next comes the nested new key under a section, and last the flat integer. All three default
     * to 25.
     */
    private static int readRestoreOnThrottleOffPerCycle(FileConfiguration config, List<String> warnings) {
        final String flatPath = "settings.restore.on-throttle-off";
        final String nestedNewPath = flatPath + ".restores-per-cycle";
        final String nestedOldPath = "settings.restore.on-level-down.restores-per-cycle";
        if (config.isSet(nestedOldPath)) {
            if (!config.isSet(flatPath) && !config.isSet(nestedNewPath)) {
                warnings.add("settings.restore.on-level-down was renamed to on-throttle-off; using old value.");
                return config.getInt(nestedOldPath, 25);
            }
            warnings.add(nestedOldPath + " was renamed; old key ignored.");
        }
        // `isConfigurationSection` tells the nested form apart from a scalar flat value. If the
        // section exists without the nested key, `getInt` on the section path is not a number and
        // yields the default 25.
        if (config.isConfigurationSection(flatPath) && config.isSet(nestedNewPath)) {
            warnings.add(nestedNewPath + " was flattened to " + flatPath + "; using nested value.");
            return config.getInt(nestedNewPath, 25);
        }
        return config.getInt(flatPath, 25);
    }

    /**
     * Reads two keys with no warning. When both are set, the `stale-restore-chunk-radius-blocks`
     * key wins; when neither is set, the result is 128. No clamping is applied.
     */
    private static int readStaleRestoreScanRadiusBlocks(FileConfiguration config) {
        if (!config.isSet("settings.performance.stale-restore-scan-radius-blocks")
            && !config.isSet("settings.performance.stale-restore-chunk-radius-blocks")) {
            return 128;
        }
        if (config.isSet("settings.performance.stale-restore-chunk-radius-blocks")) {
            return config.getInt("settings.performance.stale-restore-chunk-radius-blocks", 128);
        }
        return config.getInt("settings.performance.stale-restore-scan-radius-blocks", 128);
    }

    private static int readStaleRestoreChunksPerCycle(FileConfiguration config, List<String> warnings) {
        // The replaced key only triggers a warning, and its value is never converted.
        if (config.isSet("settings.performance.stale-restore-scan-interval-cycles")) {
            warnings.add("stale-restore-scan-interval-cycles was replaced by stale-restore-chunks-per-cycle "
                + "(rotating chunk scan every plugin cycle); old key ignored.");
        }
        // At least 1, with a default of 48.
        return Math.max(1, config.getInt("settings.performance.stale-restore-chunks-per-cycle", 48));
    }

    private static int readStaleRestoreChunkRingRebuildCycles(FileConfiguration config, List<String> warnings) {
        // At least 1, with a default of 16.
        return Math.max(1, config.getInt("settings.performance.stale-restore-chunk-ring-rebuild-cycles", 16));
    }

    /**
     * Example with `maxMobsPerCycle` at 1200: unset gives 1200, 0 or -5 gives 1200, and 300 gives
     * 300. A value above 1200, such as 5000, is returned unchanged.
     */
    private static int readMaxBurstThrottlesPerCycle(FileConfiguration config, int maxMobsPerCycle) {
        if (!config.isSet("settings.performance.max-burst-throttles-per-cycle")) {
            return maxMobsPerCycle;
        }
        final int configured = config.getInt("settings.performance.max-burst-throttles-per-cycle", maxMobsPerCycle);
        if (configured <= 0) {
            return maxMobsPerCycle;
        }
        return configured;
    }

    /**
     * Each entry is lower-cased with `Locale.ROOT` before parsing, so "Minecraft:Wither" and
     * "minecraft:wither" give the same key. Null, blank and unparseable entries are skipped.
     */
    private static Set<NamespacedKey> readProtectEntityTypes(FileConfiguration config, List<String> warnings) {
        final String newPath = "settings.protection.protect-entity-types";
        final String legacyPath = "settings.protection.entity-ids";
        final List<String> rawList = readRenamedStringList(config, warnings, newPath, legacyPath);
        final Set<NamespacedKey> keys = new HashSet<>();
        for (final String raw : rawList) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            final NamespacedKey key = NamespacedKey.fromString(raw.toLowerCase(Locale.ROOT));
            if (key != null) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Null and blank entries are dropped, and the rest are lower-cased with `Locale.ROOT`.
     * Duplicates that differ only in case collapse into one entry.
     */
    private static Set<String> readProtectMetadataKeys(FileConfiguration config, List<String> warnings) {
        final String newPath = "settings.protection.protect-metadata-keys";
        final String legacyPath = "settings.protection.non-vanilla-metadata-keys";
        final Set<String> metadataKeys = new HashSet<>();
        for (final String metadataKey : readRenamedStringList(config, warnings, newPath, legacyPath)) {
            if (metadataKey != null && !metadataKey.isBlank()) {
                metadataKeys.add(metadataKey.toLowerCase(Locale.ROOT));
            }
        }
        return metadataKeys;
    }

    /**
     * Covers four cases. With both keys set, the new one wins and a warning notes that the old one
     * is ignored. With only the legacy key, its list is used with a warning. With neither key, the
     * new path is read, which Bukkit returns as an empty list.
     */
    private static List<String> readRenamedStringList(
            FileConfiguration config,
            List<String> warnings,
            String newPath,
            String legacyPath) {
        final boolean hasNew = config.isSet(newPath);
        final boolean hasLegacy = config.isSet(legacyPath);
        if (hasNew && hasLegacy) {
            warnings.add(legacyPath + " was renamed to " + newPath + "; old key ignored.");
            return config.getStringList(newPath);
        }
        if (hasNew) {
            return config.getStringList(newPath);
        }
        if (hasLegacy) {
            warnings.add(legacyPath + " was renamed to " + newPath + "; using old value.");
            return config.getStringList(legacyPath);
        }
        return config.getStringList(newPath);
    }

    private static double readTpsHysteresisMargin(FileConfiguration config) {
        // Uses `get` with an `instanceof` check instead of `getDouble`, so a missing or
        // non-numeric value falls to 1.0 rather than 0. A numeric -0.5 clamps to 0.0, which
        // `validateWarnings` then reports.
        final Object raw = config.get("settings.tps.hysteresis");
        if (raw instanceof Number number) {
            return Math.max(0.0, number.doubleValue());
        }
        return 1.0;
    }

    private static OutsideSafeZoneEffects readDefaultOutsideEffects(FileConfiguration config, List<String> warnings) {
        // The config path is passed along with the warnings list, together with the raw strings.
        return OutsideSafeZoneEffects.fromList(
            config.getStringList("settings.distance.outside-safe-zone"),
            warnings,
            "settings.distance.outside-safe-zone");
    }

    /**
     * A null list gives an empty unmodifiable set. Otherwise " World_Nether " becomes
     * "world_nether", blank entries are skipped, and case-insensitive duplicates collapse.
     */
    private static Set<String> readExcludedWorlds(List<String> rawList) {
        final Set<String> identifiers = new HashSet<>();
        if (rawList == null) {
            return Collections.unmodifiableSet(identifiers);
        }
        for (final String raw : rawList) {
            if (raw == null || raw.isBlank()) {
                continue;
            }
            identifiers.add(raw.trim().toLowerCase(Locale.ROOT));
        }
        return Collections.unmodifiableSet(identifiers);
    }

    public boolean isWorldExcluded(World world) {
        // Returns early for a null world or an empty exclusion set. Otherwise it scans linearly
        // and stops at the first match.
        if (world == null || excludedWorldIdentifiers.isEmpty()) {
            return false;
        }
        for (final String excluded : excludedWorldIdentifiers) {
            if (worldMatchesIdentifier(world, excluded)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matching is case-insensitive. For a world named "Lobby" with key "minecraft:lobby", the
     * entries "lobby" and "minecraft:lobby" both match. A bare path entry also matches the same
     * path under any namespace, and an entry without a colon is tried again under the minecraft
     * namespace.
     */
    private static boolean worldMatchesIdentifier(World world, String excluded) {
        final String name = world.getName().toLowerCase(Locale.ROOT);
        final String key = world.getKey().toString().toLowerCase(Locale.ROOT);
        final String keyPath = world.getKey().getKey().toLowerCase(Locale.ROOT);
        if (excluded.equals(name) || excluded.equals(key) || excluded.equals(keyPath)) {
            return true;
        }
        return !excluded.contains(":") && ("minecraft:" + excluded).equals(key);
    }

    /**
     * A null or blank mode gives TPS silently. Input is trimmed and upper-cased before `valueOf`,
     * so " always " resolves to ALWAYS.
     */
    private static ControlMode readControlMode(String rawMode, List<String> warnings) {
        if (rawMode == null || rawMode.isBlank()) {
            return ControlMode.TPS;
        }
        final String normalized = rawMode.trim().toUpperCase(Locale.ROOT);
        // Modes that no longer exist fall back to TPS with a warning that quotes the trimmed
        // input.
        if ("PLAYER".equals(normalized) || "MIXED".equals(normalized)) {
            warnings.add("settings.mode.type \"" + rawMode.trim() + "\" was removed; using tps.");
            return ControlMode.TPS;
        }
        try {
            return ControlMode.valueOf(normalized);
        } catch (IllegalArgumentException ignored) {
            warnings.add("Unknown settings.mode.type \"" + rawMode.trim() + "\"; using tps.");
            return ControlMode.TPS;
        }
    }

    /** ALWAYS 모드는 TPS와 무관하게 항상 거리 제한을 적용한다. */
    public boolean appliesDistanceControl(ThrottleLevel resolvedLevel) {
        // Checked first: with no outside effects configured anywhere, distance control is off even
        // in ALWAYS mode. Otherwise it depends on the mode and, outside ALWAYS, only on the
        // THROTTLED level.
        if (!targets.anyConfiguredOutsideEffects()) {
            return false;
        }
        if (controlMode == ControlMode.ALWAYS) {
            return true;
        }
        return resolvedLevel == ThrottleLevel.THROTTLED;
    }

    /**
     * Returns `POSITIVE_INFINITY` when distance control is off, so any finite distance falls
     * inside. Otherwise it returns the minimum of the Paper range summary, which does not depend
     * on the world or the mob category.
     */
    public double safeZoneFor(ThrottleLevel level) {
        if (!appliesDistanceControl(level)) {
            return Double.POSITIVE_INFINITY;
        }
        return paperActivation.displayRangeSummaryMinMeters();
    }

    /**
     * Also gives infinity when this mob's category has no configured outside effects, even if
     * distance control is active.
     */
    public double safeZoneFor(Mob mob, ThrottleLevel level) {
        if (!appliesDistanceControl(level) || !configuredOutsideEffectsFor(mob).hasAny()) {
            return Double.POSITIVE_INFINITY;
        }
        return safeZoneRadiusBlocks(mob);
    }

    /**
     * The radius depends on the mob's world and category through the Paper activation source. A
     * mob with no matching category gets 0.0.
     */
    public double safeZoneRadiusBlocks(Mob mob) {
        return targets.categoryFor(mob)
            .map(category -> targets.effectiveSafeZoneRadiusBlocks(mob.getWorld(), category, paperActivation))
            .orElse(0.0);
    }

    /**
     * Delegates to the target settings, which take the largest radius among enabled categories in
     * this world.
     */
    public double maxSafeZoneQueryRadiusBlocks(World world) {
        return targets.maxEnabledSafeZoneRadiusBlocks(world, paperActivation);
    }

    /**
     * Returns the Paper source's text summary of the activation ranges.
     */
    public String safeZoneDisplayForAlerts() {
        return paperActivation.displayRangeSummary();
    }

    public PaperActivationRangeSource paperActivation() {
        return paperActivation;
    }

    public List<String> paperActivationStartupLines() {
        return paperActivation.startupLogLines();
    }

    /**
     * Returns the configured effects for the mob's category regardless of throttle level.
     * `outsideEffectsFor` adds the level gate.
     */
    public OutsideSafeZoneEffects configuredOutsideEffectsFor(Mob mob) {
        return targets.outsideEffectsFor(mob);
    }

    /** 안전지대 밖에서 적용할 효과. 거리 제한이 적용되지 않으면 아무것도 적용하지 않는다. */
    public OutsideSafeZoneEffects outsideEffectsFor(Mob mob, ThrottleLevel level) {
        if (!appliesDistanceControl(level)) {
            return OutsideSafeZoneEffects.NONE;
        }
        return configuredOutsideEffectsFor(mob);
    }

    public MobTargetSettings targets() {
        return targets;
    }

    public boolean enabled() {
        return enabled;
    }

    public Set<String> excludedWorldIdentifiers() {
        return excludedWorldIdentifiers;
    }

    public boolean hasExcludedWorlds() {
        return !excludedWorldIdentifiers.isEmpty();
    }

    public ControlMode controlMode() {
        return controlMode;
    }

    public double tpsActivateBelow() {
        return tpsActivateBelow;
    }

    public double tpsActivateAfterSeconds() {
        return tpsActivateAfterSeconds;
    }

    public double tpsDeactivateAfterSeconds() {
        return tpsDeactivateAfterSeconds;
    }

    public double tpsHysteresisMargin() {
        return tpsHysteresisMargin;
    }

    /**
     * The threshold plus the margin, for example 18.0 + 1.0 = 19.0.
     */
    public double tpsActivateExit() {
        return tpsActivateBelow + tpsHysteresisMargin;
    }

    public int maxSafeZoneRestoresPerCycle() {
        return maxSafeZoneRestoresPerCycle;
    }

    public int checkIntervalTicks() {
        return checkIntervalTicks;
    }

    public int restoreOnThrottleOffPerCycle() {
        return restoreOnThrottleOffPerCycle;
    }

    /**
     * Like the six accessors below it, this reads the enabled flag of one target category from
     * `targets`.
     */
    public boolean targetAnimals() {
        return targets.animals().enabled();
    }

    public boolean targetMonsters() {
        return targets.monsters().enabled();
    }

    public boolean targetRaiders() {
        return targets.raiders().enabled();
    }

    public boolean targetMisc() {
        return targets.misc().enabled();
    }

    public boolean targetWater() {
        return targets.water().enabled();
    }

    public boolean targetVillagers() {
        return targets.villagers().enabled();
    }

    public boolean targetFlyingMonsters() {
        return targets.flyingMonsters().enabled();
    }

    /**
     * Returns the set built by `readProtectEntityTypes` itself.
     */
    public Set<NamespacedKey> protectEntityTypes() {
        return protectEntityTypes;
    }

    public boolean protectNamedMobs() {
        return protectNamedMobs;
    }

    public boolean protectTamedMobs() {
        return protectTamedMobs;
    }

    public Set<String> protectMetadataKeys() {
        return protectMetadataKeys;
    }

    public boolean debug() {
        return debug;
    }

    public int debugSummaryIntervalTicks() {
        return debugSummaryIntervalTicks;
    }

    public int maxMobsPerCycle() {
        return maxMobsPerCycle;
    }

    public int maxBurstThrottlesPerCycle() {
        return maxBurstThrottlesPerCycle;
    }

    public boolean prioritizeUnmanagedScan() {
        return prioritizeUnmanagedScan;
    }

    public int candidateResyncIntervalTicks() {
        return candidateResyncIntervalTicks;
    }

    public int staleRestoreChunksPerCycle() {
        return staleRestoreChunksPerCycle;
    }

    public int staleRestoreChunkRingRebuildCycles() {
        return staleRestoreChunkRingRebuildCycles;
    }

    public int staleRestoreScanRadiusBlocks() {
        return staleRestoreScanRadiusBlocks;
    }

    public int maxStaleRestoresOnChunkLoadPerCycle() {
        return maxStaleRestoresOnChunkLoadPerCycle;
    }

    public boolean restoreOnPlayerAction() {
        return restoreOnPlayerAction;
    }

    public ActionBarAlertSettings actionBarAlerts() {
        return actionBarAlerts;
    }

    /**
     * Rebuilt on each call. It starts with a copy of the load-time warnings and then adds checks
     * on the resolved values. It also queries `Bukkit.getWorlds`, so the result depends on which
     * worlds are loaded when it runs. The returned list is unmodifiable.
     */
    public List<String> validateWarnings() {
        final List<String> warnings = new ArrayList<>(configLoadWarnings);
        // The margin is clamped at load, so this is reached only when the margin resolved to
        // exactly 0.
        if (tpsHysteresisMargin <= 0) {
            warnings.add("tps.hysteresis <= 0 may cause rapid throttle flapping.");
        }
        if (!targets.anyEnabled()) {
            warnings.add("All targets are disabled; plugin will not throttle any mob.");
        }
        if (!targets.anyConfiguredOutsideEffects()) {
            warnings.add("No outside-safe-zone effects configured (settings.distance or per-target distance); plugin will not throttle any mob.");
        }
        targets.addTargetEffectWarnings(warnings);
        if (controlMode == ControlMode.ALWAYS && restoreOnPlayerAction) {
            warnings.add("settings.restore.on-player-action in ALWAYS mode restores on click but does not permanently exempt; "
                + "mobs may be re-limited on the next cycle if still outside the safe zone.");
        }
        // Zero and negative values are reported separately, since the field is stored without
        // clamping.
        if (maxSafeZoneRestoresPerCycle < 0) {
            warnings.add("settings.restore.max-safe-zone-restores-per-cycle < 0 is unlimited per pass.");
        } else if (maxSafeZoneRestoresPerCycle == 0) {
            warnings.add("settings.restore.max-safe-zone-restores-per-cycle is 0; no safe-zone restores per pass.");
        }
        if (maxMobsPerCycle < 200) {
            warnings.add("max-mobs-per-cycle is low for large-scale servers; scanning may lag behind.");
        }
        // Only the scan radius is stored unclamped, so this is the single path where a negative
        // value survives loading.
        if (staleRestoreScanRadiusBlocks < 0) {
            warnings.add("stale-restore-chunk-radius-blocks is -1 (full-world chunk ring); use 128+ on 30+ player servers to limit scan cost.");
        }
        if (staleRestoreChunksPerCycle > 256) {
            warnings.add("stale-restore-chunks-per-cycle is high; consider 48–96 for 30+ player servers.");
        }
        targets.addSafeZoneRadiusWarnings(paperActivation, warnings);
        // `checkIntervalTicks` is floored at 1 when loaded, so in practice this depends only on
        // `debug`.
        if (checkIntervalTicks > 0 && debug) {
            warnings.add("debug.summary-interval-ticks counts plugin cycles (each cycle = "
                + checkIntervalTicks + " server ticks), not raw server ticks.");
        }
        if (!prioritizeUnmanagedScan) {
            warnings.add("prioritize-unmanaged-scan=false may scan slowly on large servers; prefer true.");
        }
        // Each entry is checked against the worlds loaded right now. Calling this before worlds
        // load will report entries that would match later.
        for (final String excluded : excludedWorldIdentifiers) {
            final boolean loaded = Bukkit.getWorlds().stream()
                .anyMatch(world -> worldMatchesIdentifier(world, excluded));
            if (!loaded) {
                warnings.add("worlds.exclude entry is not loaded on this server: " + excluded);
            }
        }
        return Collections.unmodifiableList(warnings);
    }
}
