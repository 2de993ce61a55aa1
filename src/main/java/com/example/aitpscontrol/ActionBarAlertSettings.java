/*
 * Reads the action-bar alert section of the config into an immutable record holding an enabled
 * flag, an optional permission and one message template per throttle level. fromConfig fills each
 * level from the config and falls back to a built-in default; messageFor reads that map back.
 */
package com.example.aitpscontrol;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;

public record ActionBarAlertSettings(
        boolean enabled,
        String permission,
        Map<ThrottleLevel, String> messages
) {
    /**
     * Templates are kept as raw text, with their "&" codes and {tps}, {safe} and {driver}
     * placeholders unchanged.
     */
    private static final Map<ThrottleLevel, String> DEFAULT_MESSAGES = Map.of(
            ThrottleLevel.NORMAL,
            "&a[AIC] &7Throttle off &8(TPS {tps})",
            ThrottleLevel.THROTTLED,
            "&c[AIC] &7Throttle on &8(TPS {tps}, safe {safe}, {driver})"
    );

    public static ActionBarAlertSettings fromConfig(FileConfiguration config) {
        String base = "settings.alerts.action-bar";
        boolean enabled = config.getBoolean(base + ".enabled", false);
        String permission = config.getString(base + ".permission", "aitpscontrol.alert");
        // An empty or whitespace-only permission becomes null. The "aitpscontrol.alert" default
        // applies only when the key is missing.
        if (permission != null) {
            permission = permission.trim();
            if (permission.isEmpty()) {
                permission = null;
            }
        }

        Map<ThrottleLevel, String> messages = new EnumMap<>(ThrottleLevel.class);
        for (ThrottleLevel level : ThrottleLevel.values()) {
            String raw = readMessage(config, base, level);
            // A configured message that is blank also falls back to the default.
            messages.put(level, raw != null && !raw.isBlank() ? raw : DEFAULT_MESSAGES.get(level));
        }

        return new ActionBarAlertSettings(enabled, permission, Map.copyOf(messages));
    }

    private static String readMessage(FileConfiguration config, String base, ThrottleLevel level) {
        // For THROTTLED the key is "settings.alerts.action-bar.messages.throttled".
        String key = base + ".messages." + level.name().toLowerCase(Locale.ROOT);
        // isSet separates a missing key, which returns null here, from a key that is present.
        if (config.isSet(key)) {
            return config.getString(key);
        }
        return null;
    }

    public String messageFor(ThrottleLevel level) {
        return messages.getOrDefault(level, DEFAULT_MESSAGES.get(level));
    }
}
