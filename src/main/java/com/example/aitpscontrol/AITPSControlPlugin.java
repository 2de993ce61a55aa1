/*
 * Connects config-derived settings, a throttle service and two event listeners, and handles the
 * /aic command. Enabling binds the static holder, writes the default config if none exists, parses
 * settings and logs their startup lines and warnings, starts the service, and then registers
 * listeners built around that service instance. Reload stops the service and unregisters the
 * listeners first, then rebuilds all of them, so no listener keeps a reference to a stopped
 * service. The status subcommand reads a snapshot, a throttle view and a per-type mob scan from
 * the service and sends them as colored Adventure components.
 */
package com.example.aitpscontrol;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.EntityType;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.java.JavaPlugin;

public final class AITPSControlPlugin extends JavaPlugin {
    private AiThrottleService throttleService;
    private AiCandidateListener candidateListener;
    private MobPlayerActionListener playerActionListener;
    private PluginSettings settings;

    /**
     * Passed to scanMobTypeStatus as the cap on how many per-type rows the status output lists.
     */
    private static final int STATUS_TOP_MOB_TYPES = 10;

    @Override
    public void onEnable() {
        // Bound first so the holder's logger() is non-null for everything that runs after it.
        AITPSControlPluginHolder.bind(this);
        saveDefaultConfig();
        settings = PluginSettings.fromConfig(getConfig());
        logSettingWarnings(settings);
        throttleService = new AiThrottleService(this, settings);
        throttleService.start();
        // Listeners are created after the service so they wrap the instance that was just started.
        registerListeners();
        getLogger().info("AITPSControl enabled (mode=" + settings.controlMode() + ").");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that follows an enable which failed before the service
        // existed.
        if (throttleService != null) {
            throttleService.stop();
        }
        unregisterListeners();
        // Cleared last, so holder logger() returns null once the plugin is disabled.
        AITPSControlPluginHolder.clear();
        getLogger().info("AITPSControl disabled.");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Returning false for other commands lets Bukkit print the usage text it has registered.
        if (!command.getName().equalsIgnoreCase("aic")) {
            return false;
        }

        // Each subcommand needs exactly one argument; "/aic status now" does not match and falls
        // through to the usage line.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("aitpscontrol.reload")) {
                sender.sendMessage("You do not have permission: aitpscontrol.reload");
                return true;
            }

            reloadPluginState();
            sender.sendMessage("AITPSControl configuration reloaded.");
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("status")) {
            if (!sender.hasPermission("aitpscontrol.status")) {
                sender.sendMessage("You do not have permission: aitpscontrol.status");
                return true;
            }
            sendStatus(sender);
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("recover-stale")) {
            if (!sender.hasPermission("aitpscontrol.recover-stale")) {
                sender.sendMessage("You do not have permission: aitpscontrol.recover-stale");
                return true;
            }

            if (throttleService == null) {
                sender.sendMessage("AITPSControl service is not initialized.");
                return true;
            }

            int recovered = throttleService.recoverStaleNoAiMobs();
            sender.sendMessage("Recovered AI for " + recovered + " loaded target mob(s) with NoAI.");
            return true;
        }

        // Returns true so Bukkit does not add its own usage message after this one.
        sender.sendMessage("Usage: /aic <reload|status|recover-stale>");
        return true;
    }

    /**
     * The config is re-read from disk before parsing. The old service is stopped and its listeners
     * are removed before replacements are built, so two services never run side by side.
     */
    private void reloadPluginState() {
        reloadConfig();

        if (throttleService != null) {
            throttleService.stop();
        }
        unregisterListeners();

        settings = PluginSettings.fromConfig(getConfig());
        logSettingWarnings(settings);
        throttleService = new AiThrottleService(this, settings);
        throttleService.start();
        registerListeners();
    }

    /**
     * Each call makes new listener objects. If earlier ones were not unregistered first, events
     * would reach both sets.
     */
    private void registerListeners() {
        candidateListener = new AiCandidateListener(throttleService);
        playerActionListener = new MobPlayerActionListener(throttleService);
        Bukkit.getPluginManager().registerEvents(candidateListener, this);
        Bukkit.getPluginManager().registerEvents(playerActionListener, this);
    }

    /**
     * Fields are nulled after unregistering, so calling this again, as disable does after a
     * reload, does nothing.
     */
    private void unregisterListeners() {
        if (candidateListener != null) {
            HandlerList.unregisterAll(candidateListener);
            candidateListener = null;
        }
        if (playerActionListener != null) {
            HandlerList.unregisterAll(playerActionListener);
            playerActionListener = null;
        }
    }

    /**
     * Sends a header line with throttle label and TPS, a totals line, then one line for each top
     * mob type.
     */
    private void sendStatus(CommandSender sender) {
        if (throttleService == null) {
            sender.sendMessage(Component.text("AITPSControl is not initialized.", NamedTextColor.RED));
            return;
        }

        AiThrottleService.StatusSnapshot snapshot = throttleService.getLastSnapshot();
        AiThrottleService.ThrottleStatusView throttle = throttleService.throttleStatusView();
        AiThrottleService.MobTypeStatusSnapshot mobStats =
                throttleService.scanMobTypeStatus(STATUS_TOP_MOB_TYPES);

        sender.sendMessage(
                Component.text("[AIC] ", NamedTextColor.GOLD, TextDecoration.BOLD)
                        .append(Component.text("Throttle ", NamedTextColor.GRAY))
                        .append(Component.text(throttle.label(), throttleStatusColor(throttle)))
                        .append(Component.text("  ·  TPS ", NamedTextColor.DARK_GRAY))
                        .append(Component.text(String.format("%.2f", snapshot.tps()), tpsColor(snapshot.tps()))));

        // Zero counts are dimmed, and any limited count above zero shows in red.
        NamedTextColor totalColor =
                mobStats.totalMobs() > 0 ? NamedTextColor.WHITE : NamedTextColor.DARK_GRAY;
        NamedTextColor limitedColor =
                mobStats.limitedMobs() > 0 ? NamedTextColor.RED : NamedTextColor.DARK_GRAY;

        sender.sendMessage(
                Component.text("Mobs ", NamedTextColor.GRAY)
                        .append(Component.text(mobStats.totalMobs(), totalColor))
                        .append(Component.text("  ·  Limited ", NamedTextColor.DARK_GRAY))
                        .append(Component.text(mobStats.limitedMobs(), limitedColor)));

        for (AiThrottleService.MobTypeStatusRow row : mobStats.topTypes()) {
            sendMobTypeStatusRow(sender, row);
        }
    }

    /**
     * For example, a type with total 1234 and limited 5 prints as two spaces, the label padded to
     * 16 columns, then "1,234 / 5".
     */
    private static void sendMobTypeStatusRow(
            CommandSender sender, AiThrottleService.MobTypeStatusRow row) {
        String label = formatMobTypeLabel(row.type());
        NamedTextColor totalColor =
                row.total() > 0 ? NamedTextColor.WHITE : NamedTextColor.DARK_GRAY;
        NamedTextColor limitedColor =
                row.limited() > 0 ? NamedTextColor.RED : NamedTextColor.DARK_GRAY;

        sender.sendMessage(
                Component.text("  ", NamedTextColor.DARK_GRAY)
                        .append(Component.text(String.format("%-16s", label), NamedTextColor.GRAY))
                        .append(Component.text(String.format("%,d", row.total()), totalColor))
                        .append(Component.text(" / ", NamedTextColor.DARK_GRAY))
                        .append(
                                Component.text(
                                        String.format("%,d", row.limited()), limitedColor)));
    }

    private static String formatMobTypeLabel(EntityType type) {
        // Drops the namespace and turns underscores into spaces: key "cave_spider" becomes "cave
        // spider".
        return type.getKey().getKey().replace('_', ' ');
    }

    /**
     * Startup lines go to the log at info level and validation warnings at warning level, both
     * with a "[config]" prefix.
     */
    private void logSettingWarnings(PluginSettings settings) {
        for (String line : settings.paperActivationStartupLines()) {
            getLogger().info("[config] " + line);
        }
        for (String warning : settings.validateWarnings()) {
            getLogger().warning("[config] " + warning);
        }
    }

    /**
     * The color is chosen by matching the label text. Any label starting with "ARMING" is gold,
     * and any other unmatched label is yellow.
     */
    private static NamedTextColor throttleStatusColor(AiThrottleService.ThrottleStatusView throttle) {
        return switch (throttle.label()) {
            case "ON" -> NamedTextColor.RED;
            case "OFF" -> NamedTextColor.GREEN;
            case "ALWAYS" -> NamedTextColor.YELLOW;
            case "DISABLED" -> NamedTextColor.DARK_GRAY;
            default ->
                    throttle.label().startsWith("ARMING")
                            ? NamedTextColor.GOLD
                            : NamedTextColor.YELLOW;
        };
    }

    /**
     * TPS 19.5 gives green, 18.0 gives yellow and 16.9 gives red; 19.0 and 17.0 are the inclusive
     * lower bounds.
     */
    private static NamedTextColor tpsColor(double tps) {
        if (tps >= 19.0) {
            return NamedTextColor.GREEN;
        }
        if (tps >= 17.0) {
            return NamedTextColor.YELLOW;
        }
        return NamedTextColor.RED;
    }
}
