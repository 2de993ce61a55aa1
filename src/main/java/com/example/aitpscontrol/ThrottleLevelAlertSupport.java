/*
 * Sends an action-bar alert to online players when the throttle level changes. It fills
 * placeholders in the configured template for the new level and parses ampersand colour codes into
 * one component.
 */
package com.example.aitpscontrol;

import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class ThrottleLevelAlertSupport {

  private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

  private ThrottleLevelAlertSupport() {
  }

  static void broadcastLevelChange(
      PluginSettings settings,
      ThrottleLevel previousLevel,
      ThrottleLevel newLevel,
      double tps,
      int onlinePlayers) {
    ActionBarAlertSettings alerts = settings.actionBarAlerts();
    // Nothing is sent when alerts are off or control mode is ALWAYS.
    if (!alerts.enabled() || settings.controlMode() == ControlMode.ALWAYS) {
      return;
    }
    String template = alerts.messageFor(newLevel);
    String body = applyPlaceholders(template, settings, previousLevel, newLevel, tps, onlinePlayers);
    // Deserialized once and reused for every recipient.
    Component component = LEGACY.deserialize(body);
    for (Player player : Bukkit.getOnlinePlayers()) {
      // A null permission sends to every online player.
      if (alerts.permission() != null && !player.hasPermission(alerts.permission())) {
        continue;
      }
      player.sendActionBar(component);
    }
  }

  private static String applyPlaceholders(
      String template,
      PluginSettings settings,
      ThrottleLevel previousLevel,
      ThrottleLevel newLevel,
      double tps,
      int onlinePlayers) {
    // The safe-zone placeholder shows a dash once the level is back to NORMAL.
    final String safe = newLevel == ThrottleLevel.NORMAL ? "—" : settings.safeZoneDisplayForAlerts();
    // Plain text replacement in this order. {tps} uses two decimals in the root locale, so 19.5
    // becomes "19.50". {tps_level} repeats the new level, while {player_level} and {driver} are
    // fixed text.
    return template
        .replace("{tps}", String.format(Locale.ROOT, "%.2f", tps))
        .replace("{players}", Integer.toString(onlinePlayers))
        .replace("{level}", newLevel.name())
        .replace("{previous}", previousLevel.name())
        .replace("{safe}", safe)
        .replace("{mode}", settings.controlMode().name())
        .replace("{tps_level}", newLevel.name())
        .replace("{player_level}", "—")
        .replace("{driver}", "TPS");
  }
}
