/*
 * Builds per-world entity activation ranges, keyed by TargetCategory, from the spigot.yml in the
 * parent of the world container, as the base of each category's safe zone. load first layers
 * world-settings.default over the built-in table. It then layers each named world's overrides over
 * that result, stores them under lower-cased world names, and gives every loaded world an entry.
 * activationRange reads these maps and falls back to the defaults. When the file is missing,
 * builtinOnly uses the built-in table everywhere, and the display methods format min–max
 * summaries.
 */
package com.example.aitpscontrol;

import java.io.File;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads {@code world-settings.*.entity-activation-range} from spigot.yml (Paper conventions).
 */
public final class PaperActivationRangeSource {

    private static final String DEFAULT_WORLD_KEY = "default";
    /**
     * Used when spigot.yml or one of its keys is missing, and as the per-key fallback when a set
     * value is not a number.
     */
    private static final Map<TargetCategory, Integer> BUILTIN_DEFAULTS = Map.of(
            TargetCategory.ANIMALS, 32,
            TargetCategory.MONSTERS, 32,
            TargetCategory.RAIDERS, 64,
            TargetCategory.MISC, 16,
            TargetCategory.WATER, 16,
            TargetCategory.VILLAGERS, 32,
            TargetCategory.FLYING_MONSTERS, 32
    );

    private final Map<TargetCategory, Integer> defaultRanges;
    /**
     * Keys are lower-cased world names, and each value is already merged with the defaults, so a
     * lookup needs no second layer.
     */
    private final Map<String, Map<TargetCategory, Integer>> mergedByWorldName;

    private PaperActivationRangeSource(
            Map<TargetCategory, Integer> defaultRanges,
            Map<String, Map<TargetCategory, Integer>> mergedByWorldName
    ) {
        this.defaultRanges = Map.copyOf(defaultRanges);
        this.mergedByWorldName = Map.copyOf(mergedByWorldName);
    }

    public static PaperActivationRangeSource load(List<String> warnings) {
        File serverRoot = Bukkit.getWorldContainer().getParentFile();
        File spigotFile = new File(serverRoot, "spigot.yml");
        if (!spigotFile.isFile()) {
            warnings.add("spigot.yml not found at " + spigotFile.getAbsolutePath()
                    + "; using built-in entity-activation-range defaults.");
            return builtinOnly();
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(spigotFile);
        Map<TargetCategory, Integer> defaults = readActivationSection(
                config,
                "world-settings.default.entity-activation-range",
                warnings,
                "world-settings.default"
        );
        // Example: if the default section sets only monsters to 24, defaults become monsters 24
        // with every other category taken from BUILTIN_DEFAULTS.
        if (defaults.isEmpty()) {
            warnings.add("spigot.yml has no world-settings.default.entity-activation-range; using built-in defaults.");
            defaults = new EnumMap<>(BUILTIN_DEFAULTS);
        } else {
            defaults = new EnumMap<>(merge(BUILTIN_DEFAULTS, defaults));
        }

        Map<String, Map<TargetCategory, Integer>> perWorld = new HashMap<>();
        ConfigurationSection worldSettings = config.getConfigurationSection("world-settings");
        if (worldSettings != null) {
            for (String worldKey : worldSettings.getKeys(false)) {
                // The default section was handled above; the check ignores case, so a key such as
                // Default is skipped too.
                if (DEFAULT_WORLD_KEY.equalsIgnoreCase(worldKey)) {
                    continue;
                }
                Map<TargetCategory, Integer> overrides = readActivationSection(
                        config,
                        "world-settings." + worldKey + ".entity-activation-range",
                        warnings,
                        "world-settings." + worldKey
                );
                if (overrides.isEmpty()) {
                    continue;
                }
                // Worlds are merged over the resolved defaults, not the built-ins; keys differing
                // only by case share one entry, and the later put replaces the earlier one.
                perWorld.put(worldKey.toLowerCase(Locale.ROOT), merge(defaults, overrides));
            }
        }

        // An effectively final copy is needed because defaults is reassigned above and the lambda
        // below captures it.
        Map<TargetCategory, Integer> resolvedDefaults = defaults;
        // Ensure each loaded world has an entry (inherit Paper default when unset in spigot.yml).
        for (World world : Bukkit.getWorlds()) {
            // Only worlds loaded at this moment get an entry; a world loaded later still resolves
            // through defaultRanges in activationRange.
            perWorld.computeIfAbsent(
                    world.getName().toLowerCase(Locale.ROOT),
                    ignored -> Map.copyOf(resolvedDefaults)
            );
        }

        return new PaperActivationRangeSource(resolvedDefaults, perWorld);
    }

    private static PaperActivationRangeSource builtinOnly() {
        Map<String, Map<TargetCategory, Integer>> perWorld = new HashMap<>();
        Map<TargetCategory, Integer> defaults = new EnumMap<>(BUILTIN_DEFAULTS);
        for (World world : Bukkit.getWorlds()) {
            perWorld.put(world.getName().toLowerCase(Locale.ROOT), defaults);
        }
        return new PaperActivationRangeSource(defaults, perWorld);
    }

    public double activationRange(World world, TargetCategory category) {
        if (world == null || category == null) {
            // A null world or category gets the default ANIMALS range, or 32 if even that is
            // absent.
            return defaultRanges.getOrDefault(TargetCategory.ANIMALS, 32);
        }
        Map<TargetCategory, Integer> worldRanges = mergedByWorldName.get(world.getName().toLowerCase(Locale.ROOT));
        // Example: a world whose section sets misc to 8 returns 8 for MISC, while an unknown world
        // name falls through to the default map, then the built-in table, then 32.
        if (worldRanges != null && worldRanges.containsKey(category)) {
            return worldRanges.get(category);
        }
        return defaultRanges.getOrDefault(category, BUILTIN_DEFAULTS.getOrDefault(category, 32));
    }

    public double displayRangeSummaryMinMeters() {
        // Smallest default range across categories, or 32 when the map is empty.
        return defaultRanges.values().stream().mapToInt(Integer::intValue).min().orElse(32);
    }

    public String displayRangeSummary() {
        // Describes only the first loaded world; with none loaded, the bare default map is
        // formatted.
        World world = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (world == null) {
            return formatRangeMap(defaultRanges);
        }
        Map<TargetCategory, Integer> ranges = mergedByWorldName.getOrDefault(
                world.getName().toLowerCase(Locale.ROOT),
                defaultRanges
        );
        return formatRangeMap(ranges) + " (Paper, " + world.getName() + ")";
    }

    public List<String> startupLogLines() {
        return Bukkit.getWorlds().stream()
                .map(world -> "Safe zone base from Paper spigot.yml ("
                        + world.getName()
                        + "): "
                        + formatRangeMap(
                        mergedByWorldName.getOrDefault(world.getName().toLowerCase(Locale.ROOT), defaultRanges)))
                .collect(Collectors.toList());
    }

    private static String formatRangeMap(Map<TargetCategory, Integer> ranges) {
        // Example: ranges 16, 32 and 64 give "16–64m", all 32 gives "32m", and an empty map gives
        // "0m".
        int min = ranges.values().stream().mapToInt(Integer::intValue).min().orElse(0);
        int max = ranges.values().stream().mapToInt(Integer::intValue).max().orElse(0);
        if (min == max) {
            return min + "m";
        }
        return min + "–" + max + "m";
    }

    private static Map<TargetCategory, Integer> readActivationSection(
            FileConfiguration config,
            String path,
            List<String> warnings,
            String label
    ) {
        // An absent section yields an empty map, which load treats as no overrides.
        if (!config.isConfigurationSection(path)) {
            return Map.of();
        }
        EnumMap<TargetCategory, Integer> map = new EnumMap<>(TargetCategory.class);
        for (TargetCategory category : TargetCategory.values()) {
            String key = category.spigotConfigKey();
            String fullPath = path + "." + key;
            // Only keys actually present are copied, so unset categories inherit through merge
            // instead of being pinned to a default.
            if (!config.isSet(fullPath)) {
                continue;
            }
            int value = config.getInt(fullPath, BUILTIN_DEFAULTS.getOrDefault(category, 32));
            // Negative ranges are clamped to 0 with a warning tagged by label.
            if (value < 0) {
                warnings.add(label + " entity-activation-range." + key + " < 0; using 0.");
                value = 0;
            }
            map.put(category, value);
        }
        return map;
    }

    /**
     * Overrides win per key, e.g. base animals 32 with override animals 48 gives 48; the result is
     * unmodifiable.
     */
    private static Map<TargetCategory, Integer> merge(
            Map<TargetCategory, Integer> base,
            Map<TargetCategory, Integer> overrides
    ) {
        EnumMap<TargetCategory, Integer> merged = new EnumMap<>(TargetCategory.class);
        merged.putAll(base);
        merged.putAll(overrides);
        return Map.copyOf(merged);
    }
}
