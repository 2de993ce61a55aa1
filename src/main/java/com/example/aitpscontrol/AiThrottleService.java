/*
 * Runs a repeating scheduler task that lowers the load of tracked mobs far from players, either
 * while TPS stays low or constantly in ALWAYS mode. It does this by applying configured
 * outside-safe-zone effects and later undoing them. Each tick first resolves the throttle level
 * from sustained-TPS timers. When distance control is off, it drains managed mobs back to normal
 * under per-cycle restore budgets. Otherwise it computes per-player safe-zone exemptions, restores
 * exempt mobs, runs any burst pass, reprocesses the managed map, re-throttles formerly exempt mobs
 * and scans a rotating slice of the candidate pool. The managed map, candidate set, exemption sets
 * and cursors are shared by all these steps, and entity and player-action callbacks keep them
 * current between ticks. start must run before ticking begins, and stop cancels the task and
 * restores every managed mob.
 */
package com.example.aitpscontrol;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import com.example.aitpscontrol.SafeZoneMaxMode.SafeZoneExemptBucket;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Breedable;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Tameable;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class AiThrottleService {
    /**
     * Sentinel budget value: TickRuntime never decrements a budget equal to it, so restores at
     * this limit are never refused.
     */
    private static final int UNLIMITED_RESTORE = Integer.MAX_VALUE;
    /**
     * A cached non-vanilla flag is reused while fewer than this many cycles have passed; for
     * example, a flag cached at cycle 100 is reused through cycle 140 and recomputed at cycle 141.
     */
    private static final long NON_VANILLA_CACHE_TTL_CYCLES = 40L;
    /** Squared distance margin a closer mob needs before it displaces a sticky safe-zone slot. */
    private static final double SAFE_ZONE_EXEMPT_HYSTERESIS_SQ = 4.0d;
    /**
     * The whole-map snapshot counters are recomputed only when globalCycleCounter is divisible by
     * this value or the level changed, because each of them walks the entire managed map or
     * candidate pool.
     */
    private static final int SNAPSHOT_STAT_INTERVAL_CYCLES = 4;
    /**
     * Sorts by squared distance and breaks ties by UUID, so equal distances rank the same way
     * every tick and sticky selection and truncation stay stable.
     */
    private static final Comparator<RankedMob> RANKED_MOB_ORDER = Comparator
            .comparingDouble(RankedMob::distanceSquared)
            .thenComparing(RankedMob::mobId);
    private static final Set<EntityType> FLYING_MONSTER_TYPES = EnumSet.of(
            EntityType.BAT,
            EntityType.BLAZE,
            EntityType.GHAST,
            EntityType.PHANTOM,
            EntityType.VEX,
            EntityType.BREEZE
    );

    private final JavaPlugin plugin;
    private final PluginSettings settings;
    /**
     * Maps each mob the service has throttled to the state captured on its first throttle;
     * restores read cumulativeApplied from this state to know which effects to undo.
     */
    private final Map<UUID, ManagedMobState> managed = new HashMap<>();
    /**
     * Per-mob non-vanilla result stamped with the cycle it was computed in; entries are dropped on
     * appear, remove, restore and full resync.
     */
    private final Map<UUID, CachedNonVanillaFlag> nonVanillaFlagCache = new HashMap<>();
    /**
     * Pool of mob ids eligible for the per-cycle scan and the burst pass; insertion order keeps
     * positions stable between resyncs so the rotating cursor walks the pool fairly.
     */
    private final Set<UUID> candidateMobIds = new LinkedHashSet<>();
    private BukkitTask task;
    /**
     * Advanced once per enabled tick. It drives the resync interval, cache TTL, snapshot interval,
     * chunk-ring rebuild and debug summary interval, all of which count cycles rather than server
     * ticks.
     */
    private long globalCycleCounter;
    private ThrottleLevel currentLevel = ThrottleLevel.NORMAL;
    /**
     * Restore budget handed to TickRuntime each tick: unlimited after a switch to THROTTLED, and
     * the configured per-cycle count after a switch back to NORMAL.
     */
    private int throttleOffRestoreLimitPerCycle = UNLIMITED_RESTORE;
    /**
     * Offset into the candidate pool where the next scan starts; it is taken modulo the current
     * pool size, so a shrinking pool stays in range.
     */
    private int candidateCursor;
    private long lastCandidateResyncCycle;
    /**
     * Incremented by stop; delayed AI restores compare it against the value they captured and do
     * nothing once it has changed.
     */
    private int aiRestoreGeneration;
    /**
     * Mob ids inside some player's safe-zone slots this tick; replaced wholesale each tick by
     * computeSafeZoneExemptMobIds.
     */
    private Set<UUID> safeZoneExemptMobIds = Set.of();
    /**
     * Last tick's exemption set, kept so demoteFormerExemptMobs can re-throttle mobs that lost
     * their slot.
     */
    private Set<UUID> previousSafeZoneExemptMobIds = Set.of();
    /**
     * Set on a switch to a worse level; while set, continueBurstThrottlingIfNeeded walks the whole
     * pool across ticks under its own budget.
     */
    private boolean burstThrottlingActive;
    private int burstThrottleCursor;
    /** Cached manager counters refreshed on level transition or every SNAPSHOT_STAT_INTERVAL_CYCLES. */
    private int cachedThrottledNow;
    private int cachedManagedAiLeak;
    private int cachedUnmanagedPool;
    /** Per-player occupied safe-zone slots, persisted across ticks for hysteresis. */
    private final Map<UUID, Map<SafeZoneExemptBucket, List<UUID>>> stickySafeZoneExemptByPlayer = new HashMap<>();
    /** Mobs a player acted on; exempt from throttling while distance control stays active. */
    private final Set<UUID> playerActionExemptMobIds = new HashSet<>();
    /** Time TPS first dropped to the activate threshold, or -1 while it is above. */
    private long lowTpsSinceMillis = -1L;
    /** Time TPS first rose above the exit threshold, or -1 while it is not above. */
    private long highTpsSinceMillis = -1L;
    /**
     * Counts chunk-load stale restores against maxStaleRestoresOnChunkLoadPerCycle; tick resets it
     * to zero.
     */
    private int chunkLoadStaleRestoresThisCycle;
    /**
     * Per-world list of loaded chunk keys that the throttle-off stale scan walks a few chunks at a
     * time.
     */
    private final Map<World, List<Long>> staleRestoreChunkRingByWorld = new HashMap<>();
    /**
     * Per-world position in the matching chunk ring; the next scan resumes from here.
     */
    private final Map<World, Integer> staleRestoreChunkCursorByWorld = new HashMap<>();
    /**
     * Cycle at which the chunk rings were last rebuilt; compared with
     * staleRestoreChunkRingRebuildCycles to decide when to rebuild.
     */
    private long staleRestoreChunkRingBuiltAtCycle;

    /**
     * Collects per-type change counts across ticks until debugTickSummary prints and clears them.
     */
    private final TickChangeLog debugAccumulator = new TickChangeLog();
    private StatusSnapshot lastSnapshot = StatusSnapshot.empty(5000);

    public AiThrottleService(JavaPlugin plugin, PluginSettings settings) {
        this.plugin = plugin;
        this.settings = settings;
    }

    /**
     * Calls stop first so a second start never leaves two timers running and any prior effects are
     * undone. The excluded-world purge and full resync give a fresh candidate pool before the
     * first run, which comes after 20 ticks and repeats every checkIntervalTicks.
     */
    public void start() {
        stop();
        purgeExcludedWorlds();
        fullResyncCandidateSet();
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tick, 20L, settings.checkIntervalTicks());
    }

    public void stop() {
        if (this.task != null) {
            this.task.cancel();
            this.task = null;
        }
        // Bumping the generation first makes every staggered AI restore that is still pending a
        // no-op, so none of them runs after state has been cleared.
        aiRestoreGeneration++;
        playerActionExemptMobIds.clear();
        stickySafeZoneExemptByPlayer.clear();
        burstThrottlingActive = false;
        burstThrottleCursor = 0;
        staleRestoreChunkRingByWorld.clear();
        staleRestoreChunkCursorByWorld.clear();
        staleRestoreChunkRingBuiltAtCycle = 0L;
        previousSafeZoneExemptMobIds = Set.of();
        resetTpsSustainTimers();
        // Passing false restores AI synchronously; a staggered restore scheduled here would be
        // discarded because the generation was just bumped.
        restoreAll(false);
        nonVanillaFlagCache.clear();
        candidateMobIds.clear();
        candidateCursor = 0;
        // Marks the resync as happening now, so cyclesSinceResync starts at zero after a restart.
        lastCandidateResyncCycle = globalCycleCounter;
        lastSnapshot = StatusSnapshot.empty(settings.maxMobsPerCycle());
    }

    public StatusSnapshot getLastSnapshot() {
        return lastSnapshot;
    }

    public ThrottleLevel currentThrottleLevel() {
        return currentLevel;
    }

    /**
     * Counts loaded, trackable mobs that still need an outside-safe-zone throttle
     * (beyond the active radius and not already managed).
     */
    public int countPendingLimitMobs() {
        // Nothing is pending while distance control is off or no player is online, because without
        // players every mob would count.
        if (!settings.appliesDistanceControl(currentLevel)) {
            return 0;
        }
        Map<World, List<Location>> playerLocationsByWorld = snapshotPlayerLocations();
        if (!hasAnyPlayerLocations(playerLocationsByWorld)) {
            return 0;
        }

        int count = 0;
        for (UUID mobId : candidateMobIds) {
            if (managed.containsKey(mobId)) {
                continue;
            }
            Entity entity = Bukkit.getEntity(mobId);
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                continue;
            }
            // Uses the THROTTLED radius whatever the current level is. Passing radiusSquared as
            // the early-stop bound ends the player loop at the first player inside it. A mob whose
            // world has no players gets Double.MAX_VALUE and is counted.
            List<Location> playerLocations = playerLocationsByWorld.get(mob.getWorld());
            double radius = settings.safeZoneFor(mob, ThrottleLevel.THROTTLED);
            double radiusSquared = radius * radius;
            double nearestSquared = nearestPlayerDistanceSquared(mob.getLocation(), playerLocations, radiusSquared);
            if (nearestSquared > radiusSquared) {
                count++;
            }
        }
        return count;
    }

    /** Short label + effective level for status output (dwell + control mode aware). */
    public ThrottleStatusView throttleStatusView() {
        if (!settings.enabled()) {
            return new ThrottleStatusView(ThrottleLevel.NORMAL, "DISABLED");
        }
        if (settings.controlMode() == ControlMode.ALWAYS) {
            return new ThrottleStatusView(ThrottleLevel.THROTTLED, "ALWAYS");
        }
        // While throttled with TPS above the exit threshold but the deactivate delay not yet
        // elapsed, the label shows the time left; for example, a delay of 30 s with the high timer
        // set 12.5 s ago gives "RELEASING (17.5s)".
        if (currentLevel == ThrottleLevel.THROTTLED) {
            if (highTpsSinceMillis >= 0L
                    && settings.tpsDeactivateAfterSeconds() > 0
                    && !isTpsDeactivateSustained()) {
                double remaining = Math.max(0.0d,
                        settings.tpsDeactivateAfterSeconds() - elapsedSecondsSince(highTpsSinceMillis));
                return new ThrottleStatusView(
                        ThrottleLevel.THROTTLED,
                        String.format("RELEASING (%.1fs)", remaining));
            }
            return new ThrottleStatusView(ThrottleLevel.THROTTLED, "ON");
        }
        // Mirror of the releasing case: TPS is at or below the activate threshold but not yet for
        // tpsActivateAfterSeconds, so the label counts down to activation.
        if (lowTpsSinceMillis >= 0L
                && settings.tpsActivateAfterSeconds() > 0
                && !isTpsActivateSustained()) {
            double remaining = Math.max(0.0d,
                    settings.tpsActivateAfterSeconds() - elapsedSecondsSince(lowTpsSinceMillis));
            return new ThrottleStatusView(
                    ThrottleLevel.NORMAL,
                    String.format("ARMING (%.1fs)", remaining));
        }
        return new ThrottleStatusView(ThrottleLevel.NORMAL, "OFF");
    }

    /** Throttle status: {@code DISABLED} / {@code ALWAYS} / {@code ON} / {@code OFF} / {@code ARMING} / {@code RELEASING}. */
    public record ThrottleStatusView(ThrottleLevel level, String label) {
    }

    /**
     * Restores loaded trackable mobs that still show stale outside-safe-zone effects
     * and returns how many were restored.
     */
    public int recoverStaleNoAiMobs() {
        // A one-element array because the lambda below cannot assign to a captured local.
        int[] recovered = {0};
        for (World world : Bukkit.getWorlds()) {
            if (settings.isWorldExcluded(world)) {
                continue;
            }
            SpatialMobQuery.forEachLoadedMob(world, mob -> {
                OutsideSafeZoneEffects configured = settings.configuredOutsideEffectsFor(mob);
                // A mob qualifies if it shows leftover effects or if its configured effects remove
                // random movement; the second case qualifies even when needsStaleRestore is false.
                if (!needsStaleRestore(mob) && !configured.removeRandomMovement()) {
                    return;
                }
                if (!isTrackableCandidate(mob)) {
                    return;
                }
                UUID id = mob.getUniqueId();
                // Forgets the mob everywhere so later ticks or a resync treat it from scratch;
                // restoreMobAi(mob) uses the configured effects and may stagger the AI re-enable.
                managed.remove(id);
                candidateMobIds.remove(id);
                nonVanillaFlagCache.remove(id);
                restoreMobAi(mob);
                recovered[0]++;
            });
        }
        return recovered[0];
    }

    public void onEntityAppeared(Entity entity) {
        if (!(entity instanceof Mob mob) || !entity.isValid()) {
            return;
        }
        if (settings.isWorldExcluded(mob.getWorld())) {
            return;
        }
        // When not throttling, a stale mob is restored on load and kept out of the pool; it
        // returns to the pool on the next full resync if it still qualifies.
        if (tryRestoreStaleNoAiOnChunkLoad(mob)) {
            return;
        }
        if (!isDistanceThrottleCandidate(mob)) {
            return;
        }
        candidateMobIds.add(mob.getUniqueId());
        // Drops any cached flag so the non-vanilla check is recomputed for the newly seen entity.
        nonVanillaFlagCache.remove(mob.getUniqueId());
    }

    public void onEntityRemoved(Entity entity) {
        if (entity == null) {
            return;
        }
        UUID id = entity.getUniqueId();
        candidateMobIds.remove(id);
        nonVanillaFlagCache.remove(id);
        playerActionExemptMobIds.remove(id);

        ManagedMobState state = managed.remove(id);
        if (state == null) {
            return;
        }
        // Restores without staggering, because the delayed task would look the entity up by id and
        // skip it once it is no longer valid.
        if (entity instanceof Mob mob && state.cumulativeApplied().hasAny()) {
            restoreMobAi(mob, state, false);
        }
    }

    /** Cancels outside-safe-zone throttle immediately for a mob a player acted on. */
    public void tryRestoreOnPlayerAction(Mob mob) {
        if (!settings.enabled() || !settings.restoreOnPlayerAction()) {
            return;
        }
        if (!mob.isValid() || settings.isWorldExcluded(mob.getWorld())) {
            return;
        }
        if (!isTrackableCandidate(mob)) {
            return;
        }
        UUID id = mob.getUniqueId();
        ManagedMobState state = managed.get(id);
        // The plugin owns the undo when it has applied effects; staleEffects also catches
        // unmanaged mobs still carrying current-level effects.
        boolean throttledByPlugin = state != null && state.cumulativeApplied().hasAny();
        boolean staleEffects = needsRestore(mob, state);
        if (!throttledByPlugin && !staleEffects) {
            return;
        }
        // With state, the captured originals are used; without it, restoreMobAi falls back to the
        // configured effects.
        if (state != null) {
            restoreMobAi(mob, state, false);
            managed.remove(id);
        } else if (staleEffects) {
            restoreMobAi(mob, null, false);
        }
        // Keep the mob exempt from re-throttling only while distance control is active outside ALWAYS mode.
        if (settings.controlMode() != ControlMode.ALWAYS
                && settings.appliesDistanceControl(currentLevel)) {
            // The exemption lasts until distance control turns off, which clears the whole set in
            // tick, until the mob is removed, or until stop.
            playerActionExemptMobIds.add(id);
        }
    }

    /**
     * Exempt means holding a safe-zone slot this tick or having been acted on by a player.
     */
    private boolean isThrottleExempt(UUID mobId) {
        return safeZoneExemptMobIds.contains(mobId) || playerActionExemptMobIds.contains(mobId);
    }

    private void tick() {
        TickChangeLog changeLog = new TickChangeLog();
        // While disabled, every managed mob is restored at once on each tick and the cycle counter
        // does not advance, so cycle-based timers pause.
        if (!settings.enabled()) {
            restoreAll(false);
            this.lastSnapshot = StatusSnapshot.empty(settings.maxMobsPerCycle());
            return;
        }
        globalCycleCounter++;
        chunkLoadStaleRestoresThisCycle = 0;
        purgeExcludedWorlds();
        // The resync interval is compared with the cycle counter, so a value of 10 resyncs every
        // tenth run of the task, not every ten server ticks.
        if (globalCycleCounter % settings.candidateResyncIntervalTicks() == 0L) {
            fullResyncCandidateSet();
        }
        // Element 0 of Bukkit.getTPS() is the one-minute average.
        double tps = Bukkit.getTPS()[0];
        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        // The timers must be updated before resolveLevelByTps, which reads them to decide whether
        // the delay has elapsed.
        updateTpsSustainTimers(tps);
        final ThrottleLevel tpsLevel = resolveLevelByTps(tps, currentLevel);
        ThrottleLevel previousLevel = currentLevel;
        ThrottleLevel newLevel = resolveLevel(tpsLevel);
        boolean levelChanged = newLevel != currentLevel;
        if (levelChanged && settings.debug()) {
            plugin.getLogger().info("Throttle level changed: " + currentLevel + " -> " + newLevel + " (TPS: " + String.format("%.2f", tps) + ")");
        }
        currentLevel = newLevel;
        // Uses the old and new level to pick the restore budget for the following throttle-off
        // ticks.
        updateRestoreLimit(previousLevel, currentLevel);
        // Broadcast only TPS-driven level transitions, not ALWAYS mode.
        if (levelChanged && settings.controlMode() != ControlMode.ALWAYS) {
            ThrottleLevelAlertSupport.broadcastLevelChange(settings,
                    previousLevel, newLevel, tps, onlinePlayers);
        }
        Map<World, List<Location>> playerLocationsByWorld = snapshotPlayerLocations();
        // Distance control off: drop every exemption and burst state, then hand managed and stale
        // mobs back to normal, nearest first, within the restore budget; mobs left over wait for
        // later ticks.
        if (!settings.appliesDistanceControl(currentLevel)) {
            safeZoneExemptMobIds = Set.of();
            previousSafeZoneExemptMobIds = Set.of();
            burstThrottlingActive = false;
            burstThrottleCursor = 0;
            stickySafeZoneExemptByPlayer.clear();
            playerActionExemptMobIds.clear();
            restoreAllLimited(new TickRuntime(changeLog, throttleOffRestoreLimitPerCycle,
                    settings.maxSafeZoneRestoresPerCycle()), playerLocationsByWorld);
            this.lastSnapshot = StatusSnapshot.empty(settings.maxMobsPerCycle());
            debugTickSummary(changeLog, levelChanged);
            return;
        }
        // Exemptions are computed before any restore or throttle step, because every later step
        // consults them.
        safeZoneExemptMobIds = computeSafeZoneExemptMobIds(playerLocationsByWorld);
        // A burst runs only on a switch to a worse level, that is NORMAL to THROTTLED, so far mobs
        // are throttled quickly instead of waiting for the rotating scan.
        if (levelChanged && isWorse(newLevel, previousLevel)) {
            startBurstThrottling();
        }
        TickRuntime runtime = new TickRuntime(changeLog, throttleOffRestoreLimitPerCycle,
                settings.maxSafeZoneRestoresPerCycle());
        // Order matters: exempt mobs are restored first, then the burst and managed passes run,
        // then mobs that lost their slot are demoted, and finally unmanaged candidates are scanned
        // under maxMobsPerCycle.
        restoreSafeZoneExemptMobsImmediately(runtime);
        continueBurstThrottlingIfNeeded(runtime);
        final double baseSafeZoneRadius = settings.safeZoneFor(currentLevel);
        ManagedCycleResult managedResult = processManagedMobs(playerLocationsByWorld, runtime);
        demoteFormerExemptMobs(runtime);
        final TickStats stats = new TickStats();
        // The scan walks a copy of the pool, so entries removed inside the loop do not disturb
        // iteration.
        List<UUID> scanOrder = buildCandidateScanOrder(new ArrayList<>(candidateMobIds));
        final int maxMobsThisCycle = settings.maxMobsPerCycle();
        int scannedMobs = 0;
        int examined = 0;
        // The loop ends when the order is exhausted or the scan budget is spent; entries skipped
        // before scannedMobs++ do not use budget.
        while (examined < scanOrder.size() && scannedMobs < maxMobsThisCycle) {
            UUID mobId = scanOrder.get(examined++);
            if (!settings.prioritizeUnmanagedScan() && managed.containsKey(mobId)) {
                // Managed mobs are handled by processManagedMobs; skip them without spending scan budget.
                continue;
            }
            Entity entity = Bukkit.getEntity(mobId);
            // Despawned or unloaded ids are pruned from both the pool and the managed map.
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                candidateMobIds.remove(mobId);
                managed.remove(mobId);
                continue;
            }
            if (settings.isWorldExcluded(mob.getWorld())) {
                restoreAndDrop(mob);
                continue;
            }
            scannedMobs++;
            stats.totalMobs++;
            boolean protectedMob = isMobProtected(mob);
            // A mob that stopped qualifying, for example because it was named or tamed, leaves the
            // pool and the managed map; protected ones are counted in the snapshot.
            if (!isDistanceThrottleCandidate(mob)) {
                if (protectedMob) {
                    stats.protectedSkipped++;
                }
                candidateMobIds.remove(mobId);
                managed.remove(mobId);
                continue;
            }
            List<Location> playerLocations = playerLocationsByWorld.get(mob.getWorld());
            processMob(mob, stats, playerLocations, runtime);
        }
        if (!scanOrder.isEmpty()) {
            // Moves the cursor by the number of entries examined. For example, with 10 entries,
            // cursor 7 and 5 examined, the next scan starts at (7+5)%10 = 2.
            candidateCursor = (candidateCursor + examined) % scanOrder.size();
        } else {
            candidateCursor = 0;
        }
        // These counters each walk a whole collection, so they are refreshed only on a level
        // change or every SNAPSHOT_STAT_INTERVAL_CYCLES cycles and otherwise reused.
        if (levelChanged || (globalCycleCounter % SNAPSHOT_STAT_INTERVAL_CYCLES) == 0L) {
            cachedThrottledNow = countManagedThrottled();
            cachedManagedAiLeak = countManagedAiLeak();
            cachedUnmanagedPool = countUnmanagedCandidates();
        }
        // Saved only after demoteFormerExemptMobs has compared last tick's set with this tick's.
        previousSafeZoneExemptMobIds = safeZoneExemptMobIds;
        this.lastSnapshot = new StatusSnapshot(
                currentLevel,
                tps,
                onlinePlayers,
                stats.totalMobs,
                stats.targetCandidates,
                stats.protectedSkipped,
                stats.safeZoneCount,
                stats.outsideSafeCount,
                managed.size(),
                cachedThrottledNow,
                cachedManagedAiLeak,
                baseSafeZoneRadius,
                scannedMobs,
                maxMobsThisCycle,
                scannedMobs >= maxMobsThisCycle,
                candidateMobIds.size(),
                cyclesSinceCandidateResync(),
                cachedUnmanagedPool,
                managedResult.processed(),
                managedResult.safeZoneRestores(),
                managedResult.safeZoneRestoresDeferred()
        );
        debugTickSummary(changeLog, levelChanged);
    }

    private void processMob(
            Mob mob,
            TickStats stats,
            List<Location> playerLocations,
            TickRuntime runtime
    ) {
        UUID id = mob.getUniqueId();
        stats.targetCandidates++;

        // An exempt mob counts toward the safe zone and loses its managed entry. If the plugin
        // applied effects they are undone from state; if not, any leftover current-level effects
        // are cleared.
        if (isThrottleExempt(id)) {
            stats.safeZoneCount++;
            ManagedMobState state = managed.remove(id);
            if (state != null && state.cumulativeApplied().hasAny()) {
                restoreMobAi(mob, state, false);
                runtime.changeLog.recordRestored(mob.getType());
            } else if (state == null && needsRestore(mob)) {
                // Safe zone is immune to outside-safe-zone effects; clear stale AI/collision/etc.
                restoreMobAi(mob, null, false);
                runtime.changeLog.recordRestored(mob.getType());
            }
            return;
        }

        // Outside every slot: apply or reassert the current level's effects.
        stats.outsideSafeCount++;
        applyThrottle(mob, id, runtime);
    }

    /**
     * Restores every slot-holding mob at once, with no budget, so mobs near players act normally
     * in the same tick they enter a slot.
     */
    private void restoreSafeZoneExemptMobsImmediately(TickRuntime runtime) {
        if (safeZoneExemptMobIds.isEmpty()) {
            return;
        }
        for (UUID mobId : safeZoneExemptMobIds) {
            Entity entity = Bukkit.getEntity(mobId);
            // An id whose entity is gone only has its managed entry dropped.
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                managed.remove(mobId);
                continue;
            }
            if (settings.isWorldExcluded(mob.getWorld())) {
                continue;
            }
            if (!isDistanceThrottleCandidate(mob)) {
                continue;
            }

            ManagedMobState state = managed.remove(mobId);
            OutsideSafeZoneEffects configured = settings.configuredOutsideEffectsFor(mob);
            if (state != null && state.cumulativeApplied().hasAny()) {
                restoreMobAi(mob, state, false);
                runtime.changeLog.recordRestored(mob.getType());
            } else if (MobOutsideEffectSupport.hasObservableStaleEffect(mob, configured)
                    || needsRestore(mob, state)) {
                restoreMobAi(mob, state, false);
                runtime.changeLog.recordRestored(mob.getType());
            }
        }
    }

    /**
     * Unions each player's slot selections into one immutable set. Players in excluded worlds, and
     * invalid players, contribute nothing and lose their sticky slots.
     */
    private Set<UUID> computeSafeZoneExemptMobIds(Map<World, List<Location>> playerLocationsByWorld) {
        Set<UUID> exempt = new HashSet<>();
        Set<UUID> onlinePlayerIds = new HashSet<>();
        Map<World, Map<UUID, Mob>> mobIndexByWorld = new HashMap<>();

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isValid()) {
                continue;
            }
            World world = player.getWorld();
            if (settings.isWorldExcluded(world)) {
                continue;
            }
            onlinePlayerIds.add(player.getUniqueId());
            List<Location> worldPlayerLocations = playerLocationsByWorld.get(world);
            if (worldPlayerLocations == null || worldPlayerLocations.isEmpty()) {
                continue;
            }
            // The nearby-mob index for a world is built once, by the first player in that world,
            // from all players' locations there; other players in the same world reuse it.
            Map<UUID, Mob> worldIndex = mobIndexByWorld.computeIfAbsent(world,
                    ignored -> SpatialMobQuery.collectMobsNearPlayerLocations(
                            world, worldPlayerLocations, settings.maxSafeZoneQueryRadiusBlocks(world),
                            this::isDistanceThrottleCandidate));
            exempt.addAll(computeSafeZoneExemptForPlayer(player, worldIndex));
        }

        // Keeps sticky slots only for players seen this tick in a non-excluded world, so slots do
        // not outlive a logout or a world change into an excluded world.
        stickySafeZoneExemptByPlayer.keySet().retainAll(onlinePlayerIds);
        return Set.copyOf(exempt);
    }

    /**
     * Groups the mobs inside this player's current-level restore radius into buckets chosen by the
     * safe-zone max mode, then picks up to each category's limit per bucket. A negative limit
     * exempts all, zero exempts none, and a positive limit uses sticky selection with hysteresis.
     */
    private Set<UUID> computeSafeZoneExemptForPlayer(Player player, Map<UUID, Mob> worldIndex) {
        Location playerLocation = player.getLocation();
        SafeZoneMaxMode safeZoneMaxMode = settings.targets().safeZoneMaxMode();
        Map<SafeZoneExemptBucket, List<RankedMob>> buckets = new HashMap<>();

        for (Mob mob : worldIndex.values()) {
            Optional<TargetCategory> category = settings.targets().categoryFor(mob);
            if (category.isEmpty()) {
                continue;
            }
            double restoreRadius = settings.safeZoneFor(mob, currentLevel);
            double restoreRadiusSquared = restoreRadius * restoreRadius;
            double distanceSquared = distanceSquaredTo(playerLocation, mob.getLocation());
            if (distanceSquared > restoreRadiusSquared) {
                continue;
            }
            SafeZoneExemptBucket bucket = SafeZoneExemptBucket.forMob(safeZoneMaxMode, category.get(), mob);
            buckets.computeIfAbsent(bucket, ignored -> new ArrayList<>())
                    .add(new RankedMob(mob.getUniqueId(), distanceSquared));
        }

        UUID playerId = player.getUniqueId();
        Map<SafeZoneExemptBucket, List<UUID>> playerSticky = stickySafeZoneExemptByPlayer
                .computeIfAbsent(playerId, ignored -> new HashMap<>());
        // Drops stored buckets whose shape no longer fits the current max mode, so stale keys
        // cannot seed a selection.
        SafeZoneMaxMode.pruneIncompatibleStickyBuckets(playerSticky, safeZoneMaxMode);

        Set<UUID> exempt = new HashSet<>();
        for (Map.Entry<SafeZoneExemptBucket, List<RankedMob>> entry : buckets.entrySet()) {
            TargetCategory category = entry.getKey().category();
            int max = settings.targets().safeZoneMaxFor(category);
            List<RankedMob> ranked = entry.getValue();
            // Selection and the hysteresis step rely on this ascending order.
            ranked.sort(RANKED_MOB_ORDER);
            if (max < 0) {
                // Unlimited categories need no memory, so their sticky buckets are cleared and
                // every ranked mob is exempted.
                clearStickySafeZoneBucketsForCategory(playerSticky, category);
                for (RankedMob mob : ranked) {
                    exempt.add(mob.mobId());
                }
                continue;
            }
            if (max == 0) {
                clearStickySafeZoneBucketsForCategory(playerSticky, category);
                continue;
            }
            LinkedHashSet<UUID> selected = selectStickySafeZoneExempt(
                    ranked, max, playerSticky.getOrDefault(entry.getKey(), List.of()));
            // Stores this bucket's pick as next tick's starting point; buckets with no mobs in
            // range this tick keep their previous list.
            playerSticky.put(entry.getKey(), List.copyOf(selected));
            exempt.addAll(selected);
        }
        return exempt;
    }

    private static void clearStickySafeZoneBucketsForCategory(
            Map<SafeZoneExemptBucket, List<UUID>> playerSticky,
            TargetCategory category) {
        playerSticky.keySet().removeIf(bucket -> bucket.category() == category);
    }

    /**
     * First keeps earlier holders that are still in range, up to max, then fills the remaining
     * slots nearest first, then swaps in closer mobs only when they beat the farthest holder by
     * the margin. For example, with max 2, previous [A] and ranked B=4, C=9, A=25, the result is
     * {A,B}; 9+4 < 25 swaps A for C, giving {B,C}.
     */
    private static LinkedHashSet<UUID> selectStickySafeZoneExempt(
            List<RankedMob> rankedInZone,
            int max,
            List<UUID> previousExempt) {
        LinkedHashSet<UUID> selected = new LinkedHashSet<>();
        for (UUID mobId : previousExempt) {
            if (selected.size() >= max) {
                break;
            }
            if (containsMobId(rankedInZone, mobId)) {
                selected.add(mobId);
            }
        }
        for (RankedMob candidate : rankedInZone) {
            if (selected.size() >= max) {
                break;
            }
            if (!selected.contains(candidate.mobId())) {
                selected.add(candidate.mobId());
            }
        }
        displaceSafeZoneExemptWithHysteresis(selected, rankedInZone, max, SAFE_ZONE_EXEMPT_HYSTERESIS_SQ);
        return selected;
    }

    private static boolean containsMobId(List<RankedMob> ranked, UUID mobId) {
        for (RankedMob mob : ranked) {
            if (mob.mobId().equals(mobId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires rankedInZone sorted ascending, so the first unselected entry is the closest
     * outsider. Swaps repeat while the best outsider plus the margin is strictly nearer than the
     * farthest holder.
     */
    private static void displaceSafeZoneExemptWithHysteresis(
            LinkedHashSet<UUID> selected,
            List<RankedMob> rankedInZone,
            int max,
            double hysteresisSquared) {
        // Swapping only matters when every slot is full and there is someone to compare against.
        if (selected.size() < max || rankedInZone.isEmpty()) {
            return;
        }
        Map<UUID, Double> distanceById = new HashMap<>(rankedInZone.size());
        for (RankedMob mob : rankedInZone) {
            distanceById.put(mob.mobId(), mob.distanceSquared());
        }
        while (selected.size() >= max) {
            UUID farthestSelected = null;
            double farthestDistance = -1.0d;
            for (UUID mobId : selected) {
                Double distance = distanceById.get(mobId);
                if (distance != null && distance > farthestDistance) {
                    farthestDistance = distance;
                    farthestSelected = mobId;
                }
            }
            RankedMob closestOutside = null;
            for (RankedMob candidate : rankedInZone) {
                if (!selected.contains(candidate.mobId())) {
                    closestOutside = candidate;
                    break;
                }
            }
            if (farthestSelected == null || closestOutside == null) {
                return;
            }
            // For example, with margin 4 an outsider at 20 replaces a holder at 25 because 24 <
            // 25, while one at 21 does not because 25 < 25 is false; this keeps slots from
            // flipping between near-equal mobs.
            if (closestOutside.distanceSquared() + hysteresisSquared < farthestDistance) {
                selected.remove(farthestSelected);
                selected.add(closestOutside.mobId());
            } else {
                return;
            }
        }
    }

    /**
     * Squared distance avoids a square root; callers compare it against a squared radius.
     */
    private static double distanceSquaredTo(Location from, Location to) {
        double dx = from.getX() - to.getX();
        double dy = from.getY() - to.getY();
        double dz = from.getZ() - to.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Re-throttles mobs that held a slot last tick but lost it, in the same tick, instead of
     * waiting for the rotating scan to reach them.
     */
    private void demoteFormerExemptMobs(TickRuntime runtime) {
        if (previousSafeZoneExemptMobIds.isEmpty()) {
            return;
        }
        for (UUID mobId : previousSafeZoneExemptMobIds) {
            if (safeZoneExemptMobIds.contains(mobId) || playerActionExemptMobIds.contains(mobId)) {
                continue;
            }
            Entity entity = Bukkit.getEntity(mobId);
            if (!(entity instanceof Mob mob) || !entity.isValid() || !isDistanceThrottleCandidate(mob)
                    || settings.isWorldExcluded(mob.getWorld())) {
                continue;
            }
            // Only mobs that currently have AI are re-throttled here.
            if (mob.hasAI()) {
                applyThrottle(mob, mobId, runtime);
            }
        }
    }

    /**
     * The desired effects come from the mob's settings at the current level. State is captured the
     * first time the mob is seen, before any effect is applied, so its originals can be restored
     * later.
     */
    private void applyThrottle(Mob mob, UUID id, TickRuntime runtime) {
        OutsideSafeZoneEffects desired = settings.outsideEffectsFor(mob, currentLevel);
        ManagedMobState state = managed.computeIfAbsent(id, ignored -> ManagedMobState.capture(mob));
        // Skips the call when there is nothing to apply and nothing earlier to reassert.
        if (!desired.hasAny() && !state.cumulativeApplied().hasAny()) {
            return;
        }
        boolean changed = applyOutsideEffects(mob, desired, state);
        // Record the current and accumulated effects; log only real changes.
        state.setAppliedEffects(desired);
        state.accumulateApplied(desired);
        if (changed) {
            runtime.changeLog.recordThrottled(mob.getType());
        }
    }

    private boolean applyOutsideEffects(Mob mob, OutsideSafeZoneEffects effects, ManagedMobState state) {
        return MobOutsideEffectSupport.apply(mob, effects, state);
    }

    private void restoreMobAi(Mob mob) {
        restoreMobAi(mob, null, true);
    }

    private void restoreMobAi(Mob mob, ManagedMobState state) {
        restoreMobAi(mob, state, true);
    }

    /**
     * The effects to undo come from cumulativeApplied when state exists and from the configured
     * effects otherwise. AI re-enable is deferred to a staggered task only if AI was removed,
     * staggering is allowed and the plugin is enabled; otherwise the restore call turns AI back on
     * itself.
     */
    private void restoreMobAi(Mob mob, ManagedMobState state, boolean allowStaggeredAi) {
        OutsideSafeZoneEffects effects = state != null
                ? state.cumulativeApplied()
                : settings.configuredOutsideEffectsFor(mob);
        boolean deferAi = effects.removeAi() && allowStaggeredAi && plugin.isEnabled();
        if (state != null) {
            MobOutsideEffectSupport.restore(mob, effects, state, !deferAi);
        } else {
            MobOutsideEffectSupport.restoreWithoutState(mob, effects, !deferAi);
        }
        if (deferAi) {
            scheduleStaggeredAiRestore(mob);
        }
    }

    private void scheduleStaggeredAiRestore(Mob mob) {
        if (!plugin.isEnabled()) {
            MobAiRestoreSupport.enableAi(mob);
            return;
        }
        int generation = aiRestoreGeneration;
        UUID mobId = mob.getUniqueId();
        // Spreads AI re-enables over 1 to 5 ticks using the entity id; for example, id 12 gives 1
        // + 12 % 5 = 3 ticks.
        long delayTicks = 1L + (Math.abs(mob.getEntityId()) % 5);
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Drops the restore if stop ran in the meantime or the plugin was disabled.
            if (generation != aiRestoreGeneration || !plugin.isEnabled()) {
                return;
            }
            Entity entity = Bukkit.getEntity(mobId);
            if (entity instanceof Mob restored && entity.isValid()) {
                MobAiRestoreSupport.enableAi(restored);
            }
        }, delayTicks);
    }

    private boolean needsRestore(Mob mob) {
        return needsRestore(mob, null);
    }

    /**
     * Without state, this checks against the current-level effects, so what counts as needing a
     * restore depends on the level.
     */
    private boolean needsRestore(Mob mob, ManagedMobState state) {
        OutsideSafeZoneEffects effects = state != null
                ? state.cumulativeApplied()
                : settings.outsideEffectsFor(mob, currentLevel);
        if (!effects.hasAny()) {
            return false;
        }
        return MobOutsideEffectSupport.needsRestore(mob, effects, state);
    }

    private boolean needsStaleRestore(Mob mob) {
        return needsStaleRestore(mob, null);
    }

    /**
     * Unlike needsRestore, the fallback here is the configured effects, independent of the current
     * level.
     */
    private boolean needsStaleRestore(Mob mob, ManagedMobState state) {
        OutsideSafeZoneEffects effects = state != null
                ? state.cumulativeApplied()
                : settings.configuredOutsideEffectsFor(mob);
        if (!effects.hasAny()) {
            return false;
        }
        return MobOutsideEffectSupport.needsRestore(mob, effects, state);
    }

    private boolean tryRestoreStaleNoAiOnChunkLoad(Mob mob) {
        if (!settings.enabled()) {
            return false;
        }
        // Only restore eagerly while distance control is not active; during throttle,
        // let the normal per-cycle budget and safe-zone logic decide.
        if (settings.appliesDistanceControl(currentLevel)) {
            return false;
        }
        OutsideSafeZoneEffects configured = settings.configuredOutsideEffectsFor(mob);
        if (!MobOutsideEffectSupport.hasObservableStaleEffect(mob, configured)) {
            return false;
        }
        if (!isTrackableCandidate(mob)) {
            return false;
        }
        int chunkLoadCap = settings.maxStaleRestoresOnChunkLoadPerCycle();
        // A negative cap means unlimited. For example, with cap 3 the fourth stale mob loaded in
        // one cycle returns false and goes on to the candidate checks.
        if (chunkLoadCap >= 0 && chunkLoadStaleRestoresThisCycle >= chunkLoadCap) {
            return false;
        }
        UUID id = mob.getUniqueId();
        managed.remove(id);
        candidateMobIds.remove(id);
        nonVanillaFlagCache.remove(id);
        restoreMobAi(mob);
        chunkLoadStaleRestoresThisCycle++;
        return true;
    }

    /**
     * Empties the managed map and restores each valid mob with applied effects; entries for
     * missing entities are dropped without a restore.
     */
    private void restoreAll(boolean allowStaggeredAi) {
        Iterator<Map.Entry<UUID, ManagedMobState>> iterator = managed.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ManagedMobState> entry = iterator.next();
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (entity instanceof Mob mob && entity.isValid() && entry.getValue().cumulativeApplied().hasAny()) {
                restoreMobAi(mob, entry.getValue(), allowStaggeredAi);
            }
            iterator.remove();
        }
    }

    /**
     * Restores managed mobs nearest to a player first while the shared restore budget lasts; mobs
     * beyond the budget stay managed for later ticks. Mobs in worlds with no players sort last at
     * Double.MAX_VALUE. Stale unmanaged mobs then use whatever budget is left.
     */
    private void restoreAllLimited(TickRuntime runtime, Map<World, List<Location>> playerLocationsByWorld) {
        List<RestoreCandidate> candidates = new ArrayList<>();
        Iterator<Map.Entry<UUID, ManagedMobState>> iterator = managed.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, ManagedMobState> entry = iterator.next();
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                iterator.remove();
                continue;
            }
            if (entry.getValue().cumulativeApplied().hasAny()) {
                List<Location> players = playerLocationsByWorld.get(mob.getWorld());
                double nearest = nearestPlayerDistanceSquared(
                        mob.getLocation(), players, Double.MAX_VALUE);
                candidates.add(new RestoreCandidate(mob, nearest, entry.getValue()));
            }
        }

        candidates.sort(Comparator.comparingDouble(RestoreCandidate::distanceSquared));

        for (RestoreCandidate candidate : candidates) {
            if (!runtime.tryConsumeRestoreBudget()) {
                break;
            }
            Mob mob = candidate.mob();
            ManagedMobState state = candidate.state();
            if (mob.isValid() && state.cumulativeApplied().hasAny()) {
                restoreMobAi(mob, state);
                runtime.changeLog.recordRestored(mob.getType());
            }
            managed.remove(mob.getUniqueId());
        }
        restoreStaleUnmanagedLimited(runtime, playerLocationsByWorld);
    }

    /**
     * Walks a few chunks per world from a persisted cursor, gathers unmanaged mobs with visible
     * stale effects, and restores them nearest first within the remaining restore budget.
     */
    private void restoreStaleUnmanagedLimited(TickRuntime runtime, Map<World, List<Location>> playerLocationsByWorld) {
        maybeRebuildStaleRestoreChunkRings(playerLocationsByWorld);

        List<RestoreCandidate> candidates = new ArrayList<>();
        int chunksPerCycle = settings.staleRestoreChunksPerCycle();
        int scanRadiusBlocks = settings.staleRestoreScanRadiusBlocks();
        // A negative scan radius means the whole loaded world; the query radius passed on is then
        // 0.
        double queryRadius = scanRadiusBlocks < 0 ? 0.0d : scanRadiusBlocks;
        for (Map.Entry<World, List<Location>> entry : playerLocationsByWorld.entrySet()) {
            World world = entry.getKey();
            if (settings.isWorldExcluded(world)) {
                continue;
            }
            List<Location> players = entry.getValue();
            if (players == null || players.isEmpty()) {
                continue;
            }
            List<Long> ring = staleRestoreChunkRingByWorld.get(world);
            if (ring == null || ring.isEmpty()) {
                continue;
            }
            int cursor = staleRestoreChunkCursorByWorld.getOrDefault(world, 0);
            int nextCursor = SpatialMobQuery.scanMobChunkRing(
                    world, ring, cursor, chunksPerCycle, players, queryRadius,
                    mob -> {
                        OutsideSafeZoneEffects mobConfigured = settings.configuredOutsideEffectsFor(mob);
                        if (MobOutsideEffectSupport.hasObservableStaleEffect(mob, mobConfigured)) {
                            offerStaleUnmanagedRestoreCandidate(mob, players, candidates);
                        }
                    });
            staleRestoreChunkCursorByWorld.put(world, nextCursor);
        }
        if (candidates.isEmpty()) {
            return;
        }

        candidates.sort(Comparator.comparingDouble(RestoreCandidate::distanceSquared));
        for (RestoreCandidate candidate : candidates) {
            if (!runtime.tryConsumeRestoreBudget()) {
                break;
            }
            Mob mob = candidate.mob();
            if (!mob.isValid()) {
                continue;
            }
            UUID id = mob.getUniqueId();
            candidateMobIds.remove(id);
            nonVanillaFlagCache.remove(id);
            restoreMobAi(mob);
            runtime.changeLog.recordRestored(mob.getType());
        }
    }

    /**
     * Rebuilds once at least staleRestoreChunkRingRebuildCycles cycles have passed since the last
     * build, resetting every cursor. A negative scan radius takes every loaded chunk of each
     * non-excluded world; otherwise it takes only loaded chunks near players.
     */
    private void maybeRebuildStaleRestoreChunkRings(Map<World, List<Location>> playerLocationsByWorld) {
        if (globalCycleCounter - staleRestoreChunkRingBuiltAtCycle < settings.staleRestoreChunkRingRebuildCycles()) {
            return;
        }
        staleRestoreChunkRingByWorld.clear();
        staleRestoreChunkCursorByWorld.clear();
        int scanRadiusBlocks = settings.staleRestoreScanRadiusBlocks();
        if (scanRadiusBlocks < 0) {
            for (World world : Bukkit.getWorlds()) {
                if (settings.isWorldExcluded(world)) {
                    continue;
                }
                List<Long> ring = SpatialMobQuery.collectAllLoadedChunkKeys(world);
                if (!ring.isEmpty()) {
                    staleRestoreChunkRingByWorld.put(world, ring);
                    staleRestoreChunkCursorByWorld.put(world, 0);
                }
            }
        } else {
            for (Map.Entry<World, List<Location>> entry : playerLocationsByWorld.entrySet()) {
                World world = entry.getKey();
                if (settings.isWorldExcluded(world)) {
                    continue;
                }
                List<Location> players = entry.getValue();
                if (players == null || players.isEmpty()) {
                    continue;
                }
                List<Long> ring = SpatialMobQuery.collectLoadedChunkKeysNearPlayerLocations(
                        world, players, scanRadiusBlocks);
                if (!ring.isEmpty()) {
                    staleRestoreChunkRingByWorld.put(world, ring);
                    staleRestoreChunkCursorByWorld.put(world, 0);
                }
            }
        }
        staleRestoreChunkRingBuiltAtCycle = globalCycleCounter;
    }

    private void offerStaleUnmanagedRestoreCandidate(
            Mob mob,
            List<Location> players,
            List<RestoreCandidate> candidates
    ) {
        UUID id = mob.getUniqueId();
        // Managed mobs are left to restoreAllLimited; only trackable mobs whose configured effects
        // still need undoing are offered.
        if (managed.containsKey(id) || !isTrackableCandidate(mob) || !needsStaleRestore(mob)) {
            return;
        }
        double nearest = nearestPlayerDistanceSquared(mob.getLocation(), players, Double.MAX_VALUE);
        candidates.add(new RestoreCandidate(mob, nearest, null));
    }

    /**
     * Revisits every managed mob. It restores mobs acted on by players at once, queues slot
     * holders for restore, and reasserts effects on the rest. Queued restores that remove AI or
     * random movement are urgent and bypass the safe-zone budget, while others wait for budget and
     * stay managed if deferred.
     */
    private ManagedCycleResult processManagedMobs(
            Map<World, List<Location>> playerLocationsByWorld,
            TickRuntime runtime
    ) {
        if (!settings.appliesDistanceControl(currentLevel) || managed.isEmpty()) {
            return ManagedCycleResult.NONE;
        }

        List<PendingSafeZoneRestore> pendingRestores = new ArrayList<>();
        int processed = 0;
        int reasserted = 0;
        // Iterates over a copy because entries are removed during the pass.
        for (Map.Entry<UUID, ManagedMobState> entry : new ArrayList<>(managed.entrySet())) {
            UUID mobId = entry.getKey();
            ManagedMobState state = entry.getValue();
            Entity entity = Bukkit.getEntity(mobId);
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                managed.remove(mobId);
                continue;
            }
            if (!isDistanceThrottleCandidate(mob) || settings.isWorldExcluded(mob.getWorld())) {
                if (state.cumulativeApplied().hasAny()) {
                    restoreMobAi(mob, state);
                }
                managed.remove(mobId);
                continue;
            }
            processed++;
            List<Location> playerLocations = playerLocationsByWorld.get(mob.getWorld());
            double restoreRadius = settings.safeZoneFor(mob, currentLevel);
            double restoreRadiusSquared = restoreRadius * restoreRadius;
            // The early stop bound makes this the first player found inside the radius; the value
            // only orders pending restores.
            double nearestSquared = nearestPlayerDistanceSquared(
                    mob.getLocation(), playerLocations, restoreRadiusSquared);

            if (playerActionExemptMobIds.contains(mobId)) {
                if (state.cumulativeApplied().hasAny()) {
                    restoreMobAi(mob, state, false);
                    runtime.changeLog.recordRestored(mob.getType());
                }
                managed.remove(mobId);
                continue;
            }

            if (safeZoneExemptMobIds.contains(mobId)) {
                if (state.cumulativeApplied().hasAny() || needsRestore(mob, state)) {
                    OutsideSafeZoneEffects categoryEffects = settings.outsideEffectsFor(mob, currentLevel);
                    // Urgency is judged from the effects actually applied when there are any, and
                    // from the current-level effects otherwise.
                    boolean urgent = state.cumulativeApplied().hasAny()
                            ? state.cumulativeApplied().removeAi()
                                    || state.cumulativeApplied().removeRandomMovement()
                            : categoryEffects.removeAi() || categoryEffects.removeRandomMovement();
                    pendingRestores.add(new PendingSafeZoneRestore(mob, mobId, state,
                            nearestSquared, urgent));
                } else {
                    managed.remove(mobId);
                }
                continue;
            }

            applyThrottle(mob, mobId, runtime);
            reasserted++;
        }

        // Nearest mobs receive the limited safe-zone budget first.
        pendingRestores.sort(Comparator.comparingDouble(PendingSafeZoneRestore::distanceSquared));
        int restored = 0;
        int deferred = 0;
        for (PendingSafeZoneRestore pending : pendingRestores) {
            if (!pending.urgent() && !runtime.tryConsumeSafeZoneRestoreBudget()) {
                deferred++;
                continue;
            }
            Mob mob = pending.mob();
            ManagedMobState state = pending.state();
            if (mob.isValid() && (state.cumulativeApplied().hasAny() || needsRestore(mob, state))) {
                restoreMobAi(mob, state, false);
                runtime.changeLog.recordRestored(mob.getType());
                restored++;
            }
            managed.remove(pending.mobId());
        }
        return new ManagedCycleResult(processed, restored, deferred, reasserted);
    }
    /**
     * Returns the pool rotated to start at the cursor, for example [a,b,c,d] with cursor 6 gives
     * start 2 and [c,d,a,b]. When unmanaged ids are prioritized, managed ids are left out and the
     * rotation is taken over the unmanaged ones only.
     */
    private List<UUID> buildCandidateScanOrder(List<UUID> snapshot) {
        if (!settings.prioritizeUnmanagedScan()) {
            if (snapshot.isEmpty()) {
                return List.of();
            }
            int start = candidateCursor % snapshot.size();
            List<UUID> rotated = new ArrayList<>(snapshot.size());
            for (int i = 0; i < snapshot.size(); i++) {
                rotated.add(snapshot.get((start + i) % snapshot.size()));
            }
            return rotated;
        }

        List<UUID> unmanaged = new ArrayList<>();
        for (UUID mobId : snapshot) {
            if (!managed.containsKey(mobId)) {
                unmanaged.add(mobId);
            }
        }
        if (unmanaged.isEmpty()) {
            return List.of();
        }
        int start = candidateCursor % unmanaged.size();
        List<UUID> rotated = new ArrayList<>(unmanaged.size());
        for (int i = 0; i < unmanaged.size(); i++) {
            rotated.add(unmanaged.get((start + i) % unmanaged.size()));
        }
        return rotated;
    }

    private int countUnmanagedCandidates() {
        int count = 0;
        for (UUID mobId : candidateMobIds) {
            if (!managed.containsKey(mobId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns Double.MAX_VALUE when there are no players. Once a distance at or below
     * earlyStopSquared is found it is returned immediately, so the result may not be the true
     * minimum.
     */
    private double nearestPlayerDistanceSquared(Location location, List<Location> playerLocations, double earlyStopSquared) {
        if (playerLocations == null || playerLocations.isEmpty()) {
            return Double.MAX_VALUE;
        }

        double nearest = Double.MAX_VALUE;
        for (Location playerLocation : playerLocations) {
            double dx = playerLocation.getX() - location.getX();
            double dy = playerLocation.getY() - location.getY();
            double dz = playerLocation.getZ() - location.getZ();
            double dSquared = (dx * dx) + (dy * dy) + (dz * dz);
            if (dSquared < nearest) {
                nearest = dSquared;
                if (nearest <= earlyStopSquared) {
                    return nearest;
                }
            }
        }
        return nearest;
    }

    /**
     * Groups valid online players' locations by world, including excluded worlds; callers apply
     * their own world filters.
     */
    private Map<World, List<Location>> snapshotPlayerLocations() {
        Map<World, List<Location>> byWorld = new HashMap<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!player.isValid()) {
                continue;
            }
            byWorld.computeIfAbsent(player.getWorld(), ignored -> new ArrayList<>()).add(player.getLocation());
        }
        return byWorld;
    }

    private static boolean hasAnyPlayerLocations(Map<World, List<Location>> playerLocationsByWorld) {
        for (List<Location> locations : playerLocationsByWorld.values()) {
            if (locations != null && !locations.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private double square(double value) {
        return value * value;
    }

    private void resetTpsSustainTimers() {
        lowTpsSinceMillis = -1L;
        highTpsSinceMillis = -1L;
    }

    /**
     * The low timer starts at the first tick with TPS at or below the activate threshold and
     * resets once TPS is above it. The high timer works the same way against the exit threshold.
     * For example, with thresholds 15 and 18, a TPS of 16 clears both timers.
     */
    private void updateTpsSustainTimers(double tps) {
        long now = System.currentTimeMillis();
        if (tps <= settings.tpsActivateBelow()) {
            if (lowTpsSinceMillis < 0L) {
                lowTpsSinceMillis = now;
            }
        } else {
            lowTpsSinceMillis = -1L;
        }
        if (tps > settings.tpsActivateExit()) {
            if (highTpsSinceMillis < 0L) {
                highTpsSinceMillis = now;
            }
        } else {
            highTpsSinceMillis = -1L;
        }
    }

    /**
     * A delay of zero or less activates immediately; otherwise TPS must have stayed low for the
     * full delay.
     */
    private boolean isTpsActivateSustained() {
        if (settings.tpsActivateAfterSeconds() <= 0) {
            return true;
        }
        if (lowTpsSinceMillis < 0L) {
            return false;
        }
        return elapsedSecondsSince(lowTpsSinceMillis) >= settings.tpsActivateAfterSeconds();
    }

    private boolean isTpsDeactivateSustained() {
        if (settings.tpsDeactivateAfterSeconds() <= 0) {
            return true;
        }
        if (highTpsSinceMillis < 0L) {
            return false;
        }
        return elapsedSecondsSince(highTpsSinceMillis) >= settings.tpsDeactivateAfterSeconds();
    }

    private static double elapsedSecondsSince(long sinceMillis) {
        return (System.currentTimeMillis() - sinceMillis) / 1000.0d;
    }

    /**
     * Hysteresis between two thresholds. Once throttled, the level stays THROTTLED until TPS is
     * above exit for the deactivate delay. Once normal, it stays NORMAL until TPS is at or below
     * activate for the activate delay.
     */
    private ThrottleLevel resolveLevelByTps(double tps, ThrottleLevel previousLevel) {
        boolean belowActivate = tps <= settings.tpsActivateBelow();
        boolean aboveExit = tps > settings.tpsActivateExit();
        if (previousLevel == ThrottleLevel.THROTTLED) {
            if (!aboveExit) {
                return ThrottleLevel.THROTTLED;
            }
            if (isTpsDeactivateSustained()) {
                return ThrottleLevel.NORMAL;
            }
            return ThrottleLevel.THROTTLED;
        }
        if (!belowActivate) {
            return ThrottleLevel.NORMAL;
        }
        if (isTpsActivateSustained()) {
            return ThrottleLevel.THROTTLED;
        }
        return ThrottleLevel.NORMAL;
    }

    private ThrottleLevel resolveLevel(ThrottleLevel tpsLevel) {
        if (settings.controlMode() == ControlMode.ALWAYS) {
            return ThrottleLevel.THROTTLED;
        }
        return tpsLevel;
    }

    /**
     * Switching to THROTTLED lifts the throttle-off restore limit. Switching back to NORMAL sets
     * it to the configured per-cycle count, which restoreAllLimited then spends nearest first.
     */
    private void updateRestoreLimit(ThrottleLevel previousLevel, ThrottleLevel newLevel) {
        if (newLevel == previousLevel) {
            return;
        }
        // The restore limit is left unchanged in ALWAYS mode.
        if (settings.controlMode() == ControlMode.ALWAYS) {
            return;
        }
        if (isWorse(newLevel, previousLevel)) {
            throttleOffRestoreLimitPerCycle = UNLIMITED_RESTORE;
        } else {
            throttleOffRestoreLimitPerCycle = settings.restoreOnThrottleOffPerCycle();
        }
    }

    private boolean isWorse(ThrottleLevel newLevel, ThrottleLevel oldLevel) {
        return levelRank(newLevel) > levelRank(oldLevel);
    }

    /**
     * Only two levels exist here; THROTTLED ranks above NORMAL.
     */
    private int levelRank(ThrottleLevel level) {
        return level == ThrottleLevel.THROTTLED ? 1 : 0;
    }

    /**
     * Matches on the entity type's namespaced key.
     */
    private boolean isProtected(EntityType type) {
        return settings.protectEntityTypes().contains(type.getKey());
    }

    /**
     * A mob is protected by its type, by a custom name when named mobs are protected, or by being
     * tamed when tamed mobs are protected.
     */
    private boolean isMobProtected(Mob mob) {
        if (isProtected(mob.getType())) {
            return true;
        }
        if (settings.protectNamedMobs() && mob.customName() != null) {
            return true;
        }
        if (settings.protectTamedMobs() && mob instanceof Tameable tameable && tameable.isTamed()) {
            return true;
        }
        return false;
    }

    private boolean isTarget(Mob mob) {
        return settings.targets().isTarget(mob);
    }

    /**
     * Reuses the cached flag within the TTL; otherwise it recomputes the flag and stamps it with
     * the current cycle.
     */
    private boolean isExcludedNonVanillaMob(Mob mob) {
        CachedNonVanillaFlag cached = nonVanillaFlagCache.get(mob.getUniqueId());
        if (cached != null && globalCycleCounter - cached.cachedAtCycle <= NON_VANILLA_CACHE_TTL_CYCLES) {
            return cached.nonVanilla;
        }

        boolean nonVanilla = computeNonVanilla(mob);
        nonVanillaFlagCache.put(mob.getUniqueId(), new CachedNonVanillaFlag(nonVanilla, globalCycleCounter));
        return nonVanilla;
    }

    /**
     * Treats a type outside the "minecraft" namespace, or a mob carrying any configured metadata
     * key, as excluded.
     */
    private boolean computeNonVanilla(Mob mob) {
        if (!"minecraft".equalsIgnoreCase(mob.getType().getKey().getNamespace())) {
            return true;
        }

        for (String metadataKey : settings.protectMetadataKeys()) {
            if (mob.hasMetadata(metadataKey)) {
                return true;
            }
        }
        return false;
    }

    private boolean isTrackableCandidate(Mob mob) {
        // The checks run cheapest first; the non-vanilla check runs last because it may compute
        // and cache a result.
        return !settings.isWorldExcluded(mob.getWorld()) && isTarget(mob) && !isMobProtected(mob) && !isExcludedNonVanillaMob(mob);
    }

    /**
     * Whether {@code mob} may receive outside-safe-zone throttling.
     */
    private boolean isDistanceThrottleCandidate(Mob mob) {
        return isTrackableCandidate(mob);
    }

    /** Mobs inspected by the status scan for limited / stale effects. */
    private boolean isStatusScanCandidate(Mob mob) {
        return isTrackableCandidate(mob);
    }

    /**
     * Removes the mob from the pool, cache and managed map, restoring it only if the plugin
     * applied effects.
     */
    private void restoreAndDrop(Mob mob) {
        UUID id = mob.getUniqueId();
        candidateMobIds.remove(id);
        nonVanillaFlagCache.remove(id);
        ManagedMobState state = managed.remove(id);
        if (state != null && state.cumulativeApplied().hasAny()) {
            restoreMobAi(mob, state);
        }
    }

    private void purgeExcludedWorlds() {
        // Returns immediately when no world is excluded, so no dead ids are pruned in that case
        // either.
        if (!settings.hasExcludedWorlds()) {
            return;
        }
        Iterator<UUID> candidateIterator = candidateMobIds.iterator();
        while (candidateIterator.hasNext()) {
            UUID mobId = candidateIterator.next();
            Entity entity = Bukkit.getEntity(mobId);
            // A missing entity means nothing can be restored, so its id is only forgotten.
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                candidateIterator.remove();
                managed.remove(mobId);
                nonVanillaFlagCache.remove(mobId);
                continue;
            }
            if (settings.isWorldExcluded(mob.getWorld())) {
                candidateIterator.remove();
                nonVanillaFlagCache.remove(mobId);
                ManagedMobState state = managed.remove(mobId);
                if (state != null && state.cumulativeApplied().hasAny()) {
                    restoreMobAi(mob, state);
                }
            }
        }
    }

    /** Rebuilds the candidate pool from loaded chunks so newly loaded areas are picked up. */
    private void fullResyncCandidateSet() {
        // Starts from empty collections, so mobs that no longer qualify drop out. The cursor reset
        // restarts rotation at the beginning of the new order.
        candidateMobIds.clear();
        nonVanillaFlagCache.clear();
        for (World world : Bukkit.getWorlds()) {
            if (settings.isWorldExcluded(world)) {
                continue;
            }
            SpatialMobQuery.forEachLoadedMob(world, mob -> {
                if (isDistanceThrottleCandidate(mob)) {
                    candidateMobIds.add(mob.getUniqueId());
                }
            });
        }
        candidateCursor = 0;
        lastCandidateResyncCycle = globalCycleCounter;
    }

    /**
     * Never negative, even right after stop records the current cycle.
     */
    private long cyclesSinceCandidateResync() {
        return Math.max(0L, globalCycleCounter - lastCandidateResyncCycle);
    }

    /**
     * Per-tick tallies filled during the candidate scan and copied into StatusSnapshot.
     */
    private static final class TickStats {
        private int totalMobs;
        private int targetCandidates;
        private int protectedSkipped;
        private int safeZoneCount;
        private int outsideSafeCount;
    }

    public record StatusSnapshot(
            ThrottleLevel level,
            double tps,
            int onlinePlayers,
            int totalMobs,
            int targetCandidates,
            int protectedSkipped,
            int safeZoneCount,
            int outsideSafeCount,
            int managedCount,
            int throttledNow,
            int managedAiLeak,
            double activeSafeZoneRadius,
            int scannedMobs,
            int maxMobsPerCycle,
            boolean cycleCapReached,
            int candidatePoolSize,
            long cyclesSinceResync,
            int unmanagedPoolSize,
            int managedProcessed,
            int safeZoneRestores,
            int safeZoneRestoresDeferred
    ) {
        /**
         * Snapshot used when nothing is throttled: zero counts and an infinite safe-zone radius,
         * but live TPS and player count.
         */
        public static StatusSnapshot empty(int maxMobsPerCycle) {
            return new StatusSnapshot(
                    ThrottleLevel.NORMAL, Bukkit.getTPS()[0], Bukkit.getOnlinePlayers().size(), 0, 0, 0, 0, 0, 0, 0,
                    0, Double.POSITIVE_INFINITY, 0, maxMobsPerCycle, false, 0, 0L, 0, 0, 0, 0);
        }

        /** Cycles needed to touch the current unmanaged pool once (rough rotation ETA). */
        public int cyclesToCoverUnmanagedPool() {
            // Ceiling division: for example, a pool of 2501 with 1000 per cycle needs
            // (2501+999)/1000 = 3 cycles.
            if (unmanagedPoolSize <= 0 || maxMobsPerCycle <= 0) {
                return 0;
            }
            return (unmanagedPoolSize + maxMobsPerCycle - 1) / maxMobsPerCycle;
        }
    }

    /**
     * Tallies from processManagedMobs; NONE is returned when the pass is skipped.
     */
    private record ManagedCycleResult(
            int processed,
            int safeZoneRestores,
            int safeZoneRestoresDeferred,
            int outsideReasserted
    ) {
        private static final ManagedCycleResult NONE = new ManagedCycleResult(0, 0, 0, 0);
    }

    /**
     * A slot holder waiting for restore, with its distance for ordering and whether it bypasses
     * the safe-zone budget.
     */
    private record PendingSafeZoneRestore(
            Mob mob,
            UUID mobId,
            ManagedMobState state,
            double distanceSquared,
            boolean urgent
    ) {
    }

    private void startBurstThrottling() {
        burstThrottlingActive = true;
        burstThrottleCursor = 0;
    }

    /**
     * Each tick copies the pool and continues from the stored index; because the pool can change
     * between ticks, positions may shift. Only successful applies use the burst budget, and the
     * burst ends once the index passes the end of the pool.
     */
    private void continueBurstThrottlingIfNeeded(TickRuntime runtime) {
        if (!burstThrottlingActive) {
            return;
        }
        List<UUID> snapshot = new ArrayList<>(candidateMobIds);
        // An empty pool ends the burst immediately.
        if (snapshot.isEmpty()) {
            burstThrottlingActive = false;
            burstThrottleCursor = 0;
            return;
        }
        int budget = settings.maxBurstThrottlesPerCycle();
        int applied = 0;
        while (burstThrottleCursor < snapshot.size() && applied < budget) {
            UUID mobId = snapshot.get(burstThrottleCursor++);
            Entity entity = Bukkit.getEntity(mobId);
            if (!(entity instanceof Mob mob) || !entity.isValid()) {
                continue;
            }
            if (!isDistanceThrottleCandidate(mob) || settings.isWorldExcluded(mob.getWorld())) {
                continue;
            }
            if (isThrottleExempt(mobId)) {
                continue;
            }
            applyThrottle(mob, mobId, runtime);
            applied++;
        }
        if (burstThrottleCursor >= snapshot.size()) {
            burstThrottlingActive = false;
            burstThrottleCursor = 0;
        }
    }

    /**
     * Counts managed, valid mobs that still show their cumulative effects, for the snapshot's
     * throttled-now figure.
     */
    private int countManagedThrottled() {
        int throttled = 0;
        for (Map.Entry<UUID, ManagedMobState> entry : managed.entrySet()) {
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (entity instanceof Mob mob && entity.isValid()
                    && needsRestore(mob, entry.getValue())) {
                throttled++;
            }
        }
        return throttled;
    }

    /**
     * Counts managed mobs whose cumulative effects include AI removal but that currently have AI.
     */
    private int countManagedAiLeak() {
        int count = 0;
        for (Map.Entry<UUID, ManagedMobState> entry : managed.entrySet()) {
            if (!entry.getValue().cumulativeApplied().removeAi()) {
                continue;
            }
            Entity entity = Bukkit.getEntity(entry.getKey());
            if (entity instanceof Mob mob && entity.isValid() && mob.hasAI()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Mob counts across non-excluded worlds:
     * <ul>
     *     <li>{@code loadedMobs}: every mob currently loaded</li>
     *     <li>{@code trackableTargets}: mobs that pass current target + protection filters and are monitored</li>
     *     <li>{@code protectedMobs}: filtered out by plugin protections (type/name/tamed)</li>
     * </ul>
     * Expensive: iterates all loaded mobs; use on demand, not every cycle.
     */
    public WorldMobCounts scanWorldMobCounts() {
        // One-element arrays let the lambda increment the counts.
        int[] loadedMobs = {0};
        int[] trackableTargets = {0};
        int[] protectedMobs = {0};
        for (World world : Bukkit.getWorlds()) {
            if (settings.isWorldExcluded(world)) {
                continue;
            }
            SpatialMobQuery.forEachLoadedMob(world, mob -> {
                loadedMobs[0]++;
                // Protection is tested first, so a protected mob is never also counted as
                // trackable.
                if (isMobProtected(mob)) {
                    protectedMobs[0]++;
                } else if (isTrackableCandidate(mob)) {
                    trackableTargets[0]++;
                }
            });
        }
        return new WorldMobCounts(loadedMobs[0], trackableTargets[0], protectedMobs[0]);
    }

    public record WorldMobCounts(int loadedMobs, int trackableTargets, int protectedMobs) {
        public int otherMobs() {
            // Clamped at zero.
            return Math.max(0, loadedMobs - trackableTargets - protectedMobs);
        }
    }

    /**
     * Counts every loaded mob per type, including those in excluded worlds, but only mobs in
     * non-excluded worlds can count as limited. Rows are ordered by total descending, then by type
     * key for ties, and at least one row is kept.
     */
    public MobTypeStatusSnapshot scanMobTypeStatus(int topN) {
        int limit = Math.max(1, topN);
        Map<EntityType, int[]> countsByType = new EnumMap<>(EntityType.class);
        int[] totalMobs = {0};
        int[] limitedMobs = {0};
        for (World world : Bukkit.getWorlds()) {
            boolean worldExcluded = settings.isWorldExcluded(world);
            SpatialMobQuery.forEachLoadedMob(world, mob -> {
                totalMobs[0]++;
                int[] counts = countsByType.computeIfAbsent(mob.getType(), ignored -> new int[2]);
                counts[0]++;
                if (!worldExcluded && isObservedLimited(mob)) {
                    limitedMobs[0]++;
                    counts[1]++;
                }
            });
        }
        List<MobTypeStatusRow> topTypes = countsByType.entrySet().stream()
                .map(entry -> new MobTypeStatusRow(entry.getKey(), entry.getValue()[0], entry.getValue()[1]))
                .sorted(Comparator
                        .comparingInt(MobTypeStatusRow::total).reversed()
                        .thenComparing(row -> row.type().getKey().toString()))
                .limit(limit)
                .toList();
        return new MobTypeStatusSnapshot(totalMobs[0], limitedMobs[0], topTypes);
    }

    /**
     * Reports a mob as limited when it currently shows an effect the plugin applied or is
     * configured to apply. Missing AI counts when either the configured or cumulative effects
     * remove it; the other effects are checked one by one against state.
     */
    private boolean isObservedLimited(Mob mob) {
        if (!isStatusScanCandidate(mob)) {
            return false;
        }
        ManagedMobState state = managed.get(mob.getUniqueId());
        OutsideSafeZoneEffects configured = settings.configuredOutsideEffectsFor(mob);
        OutsideSafeZoneEffects cumulative = state != null ? state.cumulativeApplied() : OutsideSafeZoneEffects.NONE;
        if (!mob.hasAI()) {
            return configured.removeAi() || cumulative.removeAi();
        }
        if (cumulative.removeAwareness() && !mob.isAware()) {
            return true;
        }
        if (cumulative.disableCollisions() && !mob.isCollidable()) {
            return true;
        }
        // Breeding counts only when state recorded a breedable mob and its current breed flag
        // differs from the original.
        if (cumulative.disableBreeding() && state != null && state.hadBreedable()
                && mob instanceof Breedable breedable
                && breedable.canBreed() != state.originalCanBreed()) {
            return true;
        }
        if (cumulative.removeRandomMovement()
                && MobOutsideEffectSupport.needsRestore(mob, cumulative, state)) {
            return true;
        }
        return configured.removeRandomMovement()
                && MobOutsideEffectSupport.needsRestore(mob, configured, state);
    }

    public record MobTypeStatusSnapshot(
            int totalMobs,
            int limitedMobs,
            List<MobTypeStatusRow> topTypes
    ) {
    }

    public record MobTypeStatusRow(EntityType type, int total, int limited) {
    }

    /**
     * Adds this tick's counts to the accumulator and logs them when the level changed or the
     * summary interval is reached. The accumulator is cleared only after it has been logged, so
     * quiet ticks carry over.
     */
    private void debugTickSummary(TickChangeLog changeLog, boolean levelChanged) {
        if (!settings.debug()) {
            return;
        }

        debugAccumulator.merge(changeLog);
        int throttledTotal = debugAccumulator.throttled.values().stream().mapToInt(Integer::intValue).sum();
        int restoredTotal = debugAccumulator.restored.values().stream().mapToInt(Integer::intValue).sum();
        if (throttledTotal == 0 && restoredTotal == 0) {
            return;
        }

        boolean intervalReached = globalCycleCounter % settings.debugSummaryIntervalTicks() == 0L;
        if (!levelChanged && !intervalReached) {
            return;
        }

        String throttledDetails = formatTypeCounts(debugAccumulator.throttled);
        String restoredDetails = formatTypeCounts(debugAccumulator.restored);
        plugin.getLogger().info(
                "Tick changes - throttled: " + throttledTotal + " {" + throttledDetails + "}"
                        + ", restored: " + restoredTotal + " {" + restoredDetails + "}"
        );
        debugAccumulator.clear();
    }

    /**
     * Formats as key=count, highest counts first; an empty map gives "-".
     */
    private String formatTypeCounts(Map<EntityType, Integer> counts) {
        if (counts.isEmpty()) {
            return "-";
        }
        return counts.entrySet().stream()
                .sorted(Map.Entry.<EntityType, Integer>comparingByValue().reversed())
                .map(entry -> entry.getKey().getKey() + "=" + entry.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Per-entity-type counts of throttle applications and restores.
     */
    private static final class TickChangeLog {
        private final Map<EntityType, Integer> throttled = new HashMap<>();
        private final Map<EntityType, Integer> restored = new HashMap<>();

        private void recordThrottled(EntityType type) {
            throttled.merge(type, 1, Integer::sum);
        }

        private void recordRestored(EntityType type) {
            restored.merge(type, 1, Integer::sum);
        }

        private void merge(TickChangeLog other) {
            other.throttled.forEach((type, count) -> throttled.merge(type, count, Integer::sum));
            other.restored.forEach((type, count) -> restored.merge(type, count, Integer::sum));
        }

        private void clear() {
            throttled.clear();
            restored.clear();
        }
    }

    /**
     * Per-tick restore budgets plus the change log shared by all steps of one tick.
     */
    private static final class TickRuntime {
        private final TickChangeLog changeLog;
        private int restoreBudgetRemaining;
        private int safeZoneRestoreBudgetRemaining;

        private TickRuntime(TickChangeLog changeLog, int restoreBudgetRemaining, int safeZoneRestoreBudgetPerCycle) {
            this.changeLog = changeLog;
            this.restoreBudgetRemaining = restoreBudgetRemaining;
            // A negative safe-zone budget setting means unlimited.
            this.safeZoneRestoreBudgetRemaining = safeZoneRestoreBudgetPerCycle < 0
                    ? UNLIMITED_RESTORE
                    : safeZoneRestoreBudgetPerCycle;
        }

        /**
         * Returns true and uses one unit when budget is left; an unlimited budget always returns
         * true without changing.
         */
        private boolean tryConsumeRestoreBudget() {
            if (restoreBudgetRemaining == UNLIMITED_RESTORE) {
                return true;
            }
            if (restoreBudgetRemaining <= 0) {
                return false;
            }
            restoreBudgetRemaining--;
            return true;
        }

        private boolean tryConsumeSafeZoneRestoreBudget() {
            if (safeZoneRestoreBudgetRemaining == UNLIMITED_RESTORE) {
                return true;
            }
            if (safeZoneRestoreBudgetRemaining <= 0) {
                return false;
            }
            safeZoneRestoreBudgetRemaining--;
            return true;
        }
    }

    /**
     * state is null for unmanaged stale mobs.
     */
    private record RestoreCandidate(Mob mob, double distanceSquared, ManagedMobState state) {
    }

    /**
     * A mob's id and squared distance to one player, sorted by RANKED_MOB_ORDER.
     */
    private record RankedMob(UUID mobId, double distanceSquared) {
    }

    /**
     * Cached non-vanilla result with the cycle it was computed in, checked against
     * NON_VANILLA_CACHE_TTL_CYCLES.
     */
    private static final class CachedNonVanillaFlag {
        private final boolean nonVanilla;
        private final long cachedAtCycle;

        private CachedNonVanillaFlag(boolean nonVanilla, long cachedAtCycle) {
            this.nonVanilla = nonVanilla;
            this.cachedAtCycle = cachedAtCycle;
        }
    }

}
