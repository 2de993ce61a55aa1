/*
 * Resolves settings.targets into one immutable Category per TargetCategory, then answers per-mob
 * questions by classifying a Mob with resolveCategory and looking up that category. fromConfig
 * reads each category through readCategory. readCategory accepts a boolean, a section or nothing,
 * and appends problems to the caller's warnings list instead of failing. Safe-zone radii add a
 * category's offset to the activation range from PaperActivationRangeSource, with a floor for
 * categories that have exempt slots.
 */
package com.example.aitpscontrol;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Animals;
import org.bukkit.entity.Enemy;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Monster;
import org.bukkit.entity.Raider;
import org.bukkit.entity.Villager;
import org.bukkit.entity.WaterMob;

/**
 * Resolved {@code settings.targets} from config.yml.
 */
public final class MobTargetSettings {

    /**
     * Floor applied by effectiveSafeZoneRadiusBlocks whenever a category's safeZoneMax is above 0.
     */
    static final double MIN_EXEMPT_SAFE_ZONE_BLOCKS = 8.0;

    /**
     * Membership counts only for mobs that are also Enemy instances (every Monster is one, and so
     * are a ghast and a phantom). Any other listed type falls through to the later checks in
     * resolveCategory.
     */
    private static final Set<EntityType> FLYING_MONSTER_TYPES = EnumSet.of(
            EntityType.BAT,
            EntityType.BLAZE,
            EntityType.GHAST,
            EntityType.PHANTOM,
            EntityType.VEX,
            EntityType.BREEZE
    );

    /**
     * A category missing from this map makes the per-mob lookups return their fallbacks and the
     * category accessors return null.
     */
    private final Map<TargetCategory, Category> categories;
    private final SafeZoneMaxMode safeZoneMaxMode;

    /**
     * readCategory keeps safeZoneOffset at or below 0 and safeZoneMax at -1 or above, and stores
     * -1 when safe-zone-max is unset.
     */
    public record Category(
            boolean enabled,
            double safeZoneOffset,
            int safeZoneMax,
            OutsideSafeZoneEffects outsideEffects
    ) {
        public static Category of(
                boolean enabled,
                double safeZoneOffset,
                int safeZoneMax,
                OutsideSafeZoneEffects outsideEffects
        ) {
            return new Category(enabled, safeZoneOffset, safeZoneMax, outsideEffects);
        }
    }

    public MobTargetSettings(Map<TargetCategory, Category> categories, SafeZoneMaxMode safeZoneMaxMode) {
        // Map.copyOf gives an unmodifiable copy and throws NullPointerException on a null map, key
        // or value.
        this.categories = Map.copyOf(categories);
        this.safeZoneMaxMode = safeZoneMaxMode;
    }

    public static MobTargetSettings fromConfig(
            FileConfiguration config,
            List<String> warnings,
            OutsideSafeZoneEffects defaultOutsideEffects
    ) {
        SafeZoneMaxMode safeZoneMaxMode = SafeZoneMaxMode.fromConfig(config, warnings);
        // A null default becomes NONE so each category read here holds a non-null effects value.
        OutsideSafeZoneEffects globalEffects = defaultOutsideEffects != null
                ? defaultOutsideEffects
                : OutsideSafeZoneEffects.NONE;
        EnumMap<TargetCategory, Category> map = new EnumMap<>(TargetCategory.class);
        // The boolean argument is the enabled value used when the key is absent or its section
        // lacks enabled: monsters, raiders, water and flying-monsters default on, and the rest
        // default off.
        map.put(TargetCategory.ANIMALS, readCategory(config, "animals", false, globalEffects, warnings));
        map.put(TargetCategory.MONSTERS, readCategory(config, "monsters", true, globalEffects, warnings));
        map.put(TargetCategory.RAIDERS, readCategory(config, "raiders", true, globalEffects, warnings));
        map.put(TargetCategory.MISC, readCategory(config, "misc", false, globalEffects, warnings));
        map.put(TargetCategory.WATER, readCategory(config, "water", true, globalEffects, warnings));
        map.put(TargetCategory.VILLAGERS, readCategory(config, "villagers", false, globalEffects, warnings));
        map.put(TargetCategory.FLYING_MONSTERS, readCategory(config, "flying-monsters", true, globalEffects, warnings));
        return new MobTargetSettings(map, safeZoneMaxMode);
    }

    public SafeZoneMaxMode safeZoneMaxMode() {
        return safeZoneMaxMode;
    }

    private static Category readCategory(
            FileConfiguration config,
            String key,
            boolean defaultEnabled,
            OutsideSafeZoneEffects defaultOutsideEffects,
            List<String> warnings
    ) {
        String path = "settings.targets." + key;
        // Shorthand such as targets.animals: true keeps offset 0 and limit -1, while false also
        // drops the global effects to NONE.
        if (config.isBoolean(path)) {
            boolean enabled = config.getBoolean(path);
            return Category.of(
                    enabled,
                    0.0D,
                    -1,
                    enabled ? defaultOutsideEffects : OutsideSafeZoneEffects.NONE
            );
        }
        // Section form clamps out-of-range values with a warning, e.g. safe-zone-offset 4 becomes
        // 0 and safe-zone-max -5 becomes -1.
        if (config.isConfigurationSection(path)) {
            boolean enabled = config.getBoolean(path + ".enabled", defaultEnabled);
            double offset = config.getDouble(path + ".safe-zone-offset", 0.0D);
            if (offset > 0.0D) {
                warnings.add(path + ".safe-zone-offset must be <= 0 (Paper base is used; positive values ignored).");
                offset = 0.0D;
            }
            int max = config.getInt(path + ".safe-zone-max", -1);
            if (max < -1) {
                warnings.add(path + ".safe-zone-max < -1 is invalid; using -1 (unlimited in-zone exempt).");
                max = -1;
            }
            OutsideSafeZoneEffects outsideEffects = readCategoryOutsideEffects(
                    config,
                    path,
                    defaultOutsideEffects,
                    warnings
            );
            return Category.of(enabled, offset, max, outsideEffects);
        }
        // An absent key, or a value that is neither a boolean nor a section, gives the default
        // enabled flag with the global effects.
        return Category.of(defaultEnabled, 0.0D, -1, defaultOutsideEffects);
    }

    private static OutsideSafeZoneEffects readCategoryOutsideEffects(
            FileConfiguration config,
            String categoryPath,
            OutsideSafeZoneEffects defaultOutsideEffects,
            List<String> warnings
    ) {
        String distancePath = categoryPath + ".distance";
        // Per-category effects replace the global ones when a distance section or a
        // distance.outside-safe-zone value exists; a distance section without that list reads as
        // an empty list, so the category gets NONE.
        if (!config.isConfigurationSection(distancePath)
                && !config.isSet(distancePath + ".outside-safe-zone")) {
            return defaultOutsideEffects;
        }
        return OutsideSafeZoneEffects.fromList(
                config.getStringList(distancePath + ".outside-safe-zone"),
                warnings,
                distancePath + ".outside-safe-zone"
        );
    }

    /**
     * True only for a mob whose category is present, enabled and has at least one effect switched
     * on.
     */
    public boolean isTarget(Mob mob) {
        return categoryFor(mob)
                .map(categories::get)
                .filter(Category::enabled)
                .map(Category::outsideEffects)
                .map(OutsideSafeZoneEffects::hasAny)
                .orElse(false);
    }

    /**
     * An unmatched mob, a missing category or a disabled category gives NONE.
     */
    public OutsideSafeZoneEffects outsideEffectsFor(Mob mob) {
        return categoryFor(mob)
                .map(categories::get)
                .filter(Category::enabled)
                .map(Category::outsideEffects)
                .orElse(OutsideSafeZoneEffects.NONE);
    }

    /**
     * Disabled categories are ignored even if they carry effects, as an absent animals key does
     * with the global set.
     */
    public boolean anyConfiguredOutsideEffects() {
        return categories.values().stream()
                .anyMatch(cat -> cat.enabled() && cat.outsideEffects().hasAny());
    }

    /**
     * An enabled category with all effects off gets a warning because isTarget stays false for all
     * of its mobs.
     */
    public void addTargetEffectWarnings(List<String> warnings) {
        for (TargetCategory category : TargetCategory.values()) {
            Category cat = categories.get(category);
            if (cat == null || !cat.enabled()) {
                continue;
            }
            if (!cat.outsideEffects().hasAny()) {
                warnings.add("settings.targets."
                        + category.spigotConfigKey()
                        + " is enabled but has no outside-safe-zone effects (set distance.outside-safe-zone on the target or under settings.distance).");
            }
        }
    }

    /**
     * Unlike isTarget, the offset and max lookups ignore the enabled flag; an unmatched mob gets
     * offset 0.
     */
    public double safeZoneOffsetFor(Mob mob) {
        return categoryFor(mob)
                .map(categories::get)
                .map(Category::safeZoneOffset)
                .orElse(0.0D);
    }

    /**
     * The fallback here is 0, not the -1 that readCategory stores when safe-zone-max is unset.
     */
    public int safeZoneMaxFor(Mob mob) {
        return categoryFor(mob)
                .map(categories::get)
                .map(Category::safeZoneMax)
                .orElse(0);
    }

    public int safeZoneMaxFor(TargetCategory category) {
        Category cat = categories.get(category);
        return cat != null ? cat.safeZoneMax() : 0;
    }

    /**
     * Largest effective safe zone among enabled categories.
     */
    public double maxEnabledSafeZoneRadiusBlocks(World world, PaperActivationRangeSource activation) {
        // Starts at 0, so having no enabled category, a null world or a null source gives 0.
        double max = 0.0D;
        for (TargetCategory category : TargetCategory.values()) {
            Category cat = categories.get(category);
            if (cat == null || !cat.enabled()) {
                continue;
            }
            max = Math.max(max, effectiveSafeZoneRadiusBlocks(world, category, activation));
        }
        return max;
    }

    /**
     * Effective safe-zone radius for a category = max(0, Paper activation range + offset),
     * raised to the exempt minimum when the category has exempt slots.
     */
    public double effectiveSafeZoneRadiusBlocks(World world, TargetCategory category, PaperActivationRangeSource activation) {
        Category cat = categories.get(category);
        if (cat == null || world == null || activation == null) {
            return 0.0D;
        }
        double paper = activation.activationRange(world, category);
        // Example: range 32 with offset -28 gives raw 4, which safeZoneMax 3 raises to 8 while -1
        // or 0 leaves it at 4; offset -40 clamps raw to 0.
        double raw = Math.max(0.0D, paper + cat.safeZoneOffset());
        if (cat.safeZoneMax() > 0 && raw < MIN_EXEMPT_SAFE_ZONE_BLOCKS) {
            return MIN_EXEMPT_SAFE_ZONE_BLOCKS;
        }
        return raw;
    }

    public void addSafeZoneRadiusWarnings(PaperActivationRangeSource activation, List<String> warnings) {
        if (activation == null) {
            return;
        }
        // Only the first loaded world is sampled; with none loaded, no warnings are added.
        World sampleWorld = Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
        if (sampleWorld == null) {
            return;
        }
        for (TargetCategory category : TargetCategory.values()) {
            Category cat = categories.get(category);
            // Categories without exempt slots are skipped because the floor only applies when
            // safeZoneMax is above 0.
            if (cat == null || !cat.enabled() || cat.safeZoneMax() <= 0) {
                continue;
            }
            double paper = activation.activationRange(sampleWorld, category);
            double raw = Math.max(0.0D, paper + cat.safeZoneOffset());
            // Example: range 32 with offset -32 gives raw 0 and the first message, while offset
            // -26 gives 6 and the second; the (int) casts truncate the figures shown.
            if (raw <= 0.0D) {
                warnings.add("settings.targets." + category.spigotConfigKey()
                        + " safe-zone-offset (" + cat.safeZoneOffset()
                        + ") cancels Paper activation range (" + (int) paper + "m); using minimum "
                        + (int) MIN_EXEMPT_SAFE_ZONE_BLOCKS + "m for exempt slots.");
            } else if (raw < MIN_EXEMPT_SAFE_ZONE_BLOCKS) {
                warnings.add("settings.targets." + category.spigotConfigKey()
                        + " effective safe zone is only " + (int) raw + "m (Paper "
                        + (int) paper + "m + offset " + (int) cat.safeZoneOffset()
                        + "); using minimum " + (int) MIN_EXEMPT_SAFE_ZONE_BLOCKS + "m for exempt slots.");
            }
        }
    }

    /**
     * The result depends only on the mob's classes and type, not on which categories are enabled.
     */
    public Optional<TargetCategory> categoryFor(Mob mob) {
        return resolveCategory(mob);
    }

    public boolean anyEnabled() {
        return categories.values().stream().anyMatch(Category::enabled);
    }

    /**
     * fromConfig stores all seven categories these accessors read, so they return null only for an
     * instance built from a partial map.
     */
    public Category animals() {
        return categories.get(TargetCategory.ANIMALS);
    }

    public Category monsters() {
        return categories.get(TargetCategory.MONSTERS);
    }

    public Category raiders() {
        return categories.get(TargetCategory.RAIDERS);
    }

    public Category misc() {
        return categories.get(TargetCategory.MISC);
    }

    public Category water() {
        return categories.get(TargetCategory.WATER);
    }

    public Category villagers() {
        return categories.get(TargetCategory.VILLAGERS);
    }

    public Category flyingMonsters() {
        return categories.get(TargetCategory.FLYING_MONSTERS);
    }

    /**
     * Order: Villager, WaterMob, Animals, Raider, flying Enemy, Monster, Misc.
     */
    private Optional<TargetCategory> resolveCategory(Mob mob) {
        // Only the order of the checks below decides the result, so a mob that is both a Raider
        // and a Monster gets RAIDERS, and one that is both a WaterMob and Animals gets WATER.
        boolean isVillager = mob instanceof Villager;
        boolean isWater = mob instanceof WaterMob;
        boolean isAnimals = mob instanceof Animals;
        boolean isMonster = mob instanceof Monster;
        boolean isRaider = mob instanceof Raider;
        boolean isFlyingMonster = mob instanceof Enemy && FLYING_MONSTER_TYPES.contains(mob.getType());

        if (isVillager) {
            return Optional.of(TargetCategory.VILLAGERS);
        }
        if (isWater) {
            return Optional.of(TargetCategory.WATER);
        }
        if (isAnimals) {
            return Optional.of(TargetCategory.ANIMALS);
        }
        if (isRaider) {
            return Optional.of(TargetCategory.RAIDERS);
        }
        if (isFlyingMonster) {
            return Optional.of(TargetCategory.FLYING_MONSTERS);
        }
        if (isMonster) {
            return Optional.of(TargetCategory.MONSTERS);
        }
        if (!isVillager && !isWater && !isAnimals && !isMonster) {
            return Optional.of(TargetCategory.MISC);
        }
        return Optional.empty();
    }
}
