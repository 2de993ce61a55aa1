/*
 * Immutable set of five on/off effects for mobs outside their safe zone. fromList parses it from a
 * config list of effect names, union combines two sets, and toStatusLabels summarizes it as text.
 * NONE is the all-off value used as the fallback elsewhere.
 */
package com.example.aitpscontrol;

import java.util.List;
import java.util.Locale;

/**
 * Actions applied when a target is outside its safe zone.
 */
public record OutsideSafeZoneEffects(
        boolean disableBreeding,
        boolean disableCollisions,
        boolean removeAi,
        boolean removeAwareness,
        boolean removeRandomMovement
) {

    public static final OutsideSafeZoneEffects NONE =
            new OutsideSafeZoneEffects(false, false, false, false, false);

    /**
     * Null or empty input returns NONE. Blank entries are skipped, names are trimmed and
     * lower-cased with Locale.ROOT, repeats are harmless, and each unknown name adds a warning
     * naming configPath. Example: [" Remove-AI ", "foo"] sets only removeAi and warns about foo.
     */
    public static OutsideSafeZoneEffects fromList(List<String> raw, List<String> warnings, String configPath) {
        if (raw == null || raw.isEmpty()) {
            return NONE;
        }
        boolean disableBreeding = false;
        boolean disableCollisions = false;
        boolean removeAi = false;
        boolean removeAwareness = false;
        boolean removeRandomMovement = false;
        for (String entry : raw) {
            if (entry == null || entry.isBlank()) {
                continue;
            }
            switch (entry.trim().toLowerCase(Locale.ROOT)) {
                case "disable-breeding" -> disableBreeding = true;
                case "disable-collisions" -> disableCollisions = true;
                case "remove-ai" -> removeAi = true;
                case "remove-awareness" -> removeAwareness = true;
                case "remove-random-movement" -> removeRandomMovement = true;
                default -> warnings.add("Unknown outside-safe-zone effect \""
                        + entry.trim() + "\" at " + configPath);
            }
        }
        return new OutsideSafeZoneEffects(
                disableBreeding,
                disableCollisions,
                removeAi,
                removeAwareness,
                removeRandomMovement
        );
    }

    /**
     * Flag-wise OR, so NONE leaves the other value unchanged; other must not be null.
     */
    public OutsideSafeZoneEffects union(OutsideSafeZoneEffects other) {
        return new OutsideSafeZoneEffects(
                this.disableBreeding || other.disableBreeding,
                this.disableCollisions || other.disableCollisions,
                this.removeAi || other.removeAi,
                this.removeAwareness || other.removeAwareness,
                this.removeRandomMovement || other.removeRandomMovement
        );
    }

    public boolean hasAny() {
        return disableBreeding
                || disableCollisions
                || removeAi
                || removeAwareness
                || removeRandomMovement;
    }

    /** True when any setting is not the vanilla default. */
    public boolean hasPersistentState() {
        return disableBreeding
                || disableCollisions
                || removeAi
                || removeAwareness
                || removeRandomMovement;
    }

    /**
     * Labels follow this fixed order, not the component order, e.g. removeAi plus disableBreeding
     * gives "breeding-off, no-ai", and all flags off gives "none".
     */
    public String toStatusLabels() {
        if (!hasAny()) {
            return "none";
        }
        StringBuilder labels = new StringBuilder();
        appendLabel(labels, disableBreeding(), "breeding-off");
        appendLabel(labels, disableCollisions(), "collisions-off");
        appendLabel(labels, removeAwareness(), "awareness-off");
        appendLabel(labels, removeRandomMovement(), "no-wander");
        appendLabel(labels, removeAi(), "no-ai");
        return labels.toString();
    }

    private static void appendLabel(StringBuilder labels, boolean enabled, String name) {
        if (!enabled) {
            return;
        }
        // The separator goes before every label except the first.
        if (!labels.isEmpty()) {
            labels.append(", ");
        }
        labels.append(name);
    }
}
