/*
 * Resolves how safe-zone exemption caps are grouped: one shared bucket per target category, or one
 * per category and entity type. fromConfig reads the current key, falls back to the renamed one,
 * and maps booleans or text aliases to a mode. forMob builds a mob's map key under that mode, and
 * pruneIncompatibleStickyBuckets drops keys built under the other mode.
 */
package com.example.aitpscontrol;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;

/** {@code settings.targets.safe-zone-max-per-mob-type}. */
public enum SafeZoneMaxMode {
  CATEGORY,
  PER_TYPE;

  private static final String CONFIG_PATH = "settings.targets.safe-zone-max-per-mob-type";
  private static final String LEGACY_CONFIG_PATH = "settings.targets.safe-zone-max-mode";

  public static SafeZoneMaxMode fromConfig(FileConfiguration config, List<String> warnings) {
    String path =
        config.isSet(CONFIG_PATH) ? CONFIG_PATH : LEGACY_CONFIG_PATH;
    // Reached only when the current key is unset, and warns only if the old key actually holds a
    // value.
    if (path.equals(LEGACY_CONFIG_PATH) && config.isSet(LEGACY_CONFIG_PATH)) {
      warnings.add(LEGACY_CONFIG_PATH + " was renamed to " + CONFIG_PATH + "; please update config.yml.");
    }
    if (config.isBoolean(path)) {
      return config.getBoolean(path) ? PER_TYPE : CATEGORY;
    }
    String raw = config.getString(path, "false");
    // For example, " Per_Type " becomes "per-type" and selects PER_TYPE. If neither key is set,
    // the "false" default yields CATEGORY.
    String normalized = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    return switch (normalized) {
      case "", "false", "category", "total" -> CATEGORY;
      case "true", "per-type", "per-mob-type", "per-type-in-category", "entity-type" -> PER_TYPE;
      // Unrecognised text adds a warning and falls back to CATEGORY.
      default -> {
        warnings.add(
            path
                + " \""
                + raw
                + "\" is invalid; using false (shared cap per category).");
        yield CATEGORY;
      }
    };
  }

  public record SafeZoneExemptBucket(TargetCategory category, EntityType entityType) {

    public static SafeZoneExemptBucket forMob(SafeZoneMaxMode mode, TargetCategory category, Mob mob) {
      return mode == PER_TYPE
          ? new SafeZoneExemptBucket(category, mob.getType())
          : new SafeZoneExemptBucket(category, null);
    }
  }

  /**
   * Removes sticky bucket entries incompatible with the current {@code per-mob-type} setting.
   */
  public static void pruneIncompatibleStickyBuckets(
      Map<SafeZoneExemptBucket, List<UUID>> playerSticky, SafeZoneMaxMode mode) {
    // CATEGORY keys always carry a null type, so typed keys are stale there, and the reverse holds
    // for PER_TYPE.
    playerSticky.keySet().removeIf(bucket -> switch (mode) {
      case CATEGORY -> bucket.entityType() != null;
      case PER_TYPE -> bucket.entityType() == null;
    });
  }
}
