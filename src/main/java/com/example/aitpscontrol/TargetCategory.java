package com.example.aitpscontrol;

import java.util.Locale;

/** Mob removal categories. */
public enum TargetCategory {
  ANIMALS,
  MONSTERS,
  RAIDERS,
  MISC,
  WATER,
  VILLAGERS,
  FLYING_MONSTERS;

  /** Lowercase config key for this category. */
  public String spigotConfigKey() {
    // The underscore in FLYING_MONSTERS becomes a hyphen. The other constants are single words and
    // are simply lowercased.
    return this == FLYING_MONSTERS ? "flying-monsters" : name().toLowerCase(Locale.ROOT);
  }
}
