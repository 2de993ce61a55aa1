/*
 * Listens for player right-clicks on entities and for damage that a player deals to a mob, either
 * directly or through a projectile the player shot. Each of these events hands the mob to
 * AiThrottleService.tryRestoreOnPlayerAction.
 */
package com.example.aitpscontrol;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;

public final class MobPlayerActionListener implements Listener {

    private final AiThrottleService service;

    public MobPlayerActionListener(AiThrottleService service) {
        this.service = service;
    }

    /**
     * MONITOR priority with ignoreCancelled means this runs after other handlers and only for
     * interactions that were not cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        tryRestore(event.getRightClicked());
    }

    /**
     * PlayerInteractAtEntityEvent is handled separately, and it ends in the same restore request
     * as the plain interaction.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerInteractAtEntity(PlayerInteractAtEntityEvent event) {
        tryRestore(event.getRightClicked());
    }

    /**
     * Damage from other entities, such as mobs or projectiles without a player shooter, does not
     * trigger a restore.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Mob)) {
            return;
        }
        Player player = resolvePlayerDamager(event.getDamager());
        if (player == null) {
            return;
        }
        tryRestore(event.getEntity());
    }

    private void tryRestore(Entity entity) {
        if (entity instanceof Mob mob) {
            service.tryRestoreOnPlayerAction(mob);
        }
    }

    /**
     * Returns null when no player can be traced from the damager.
     */
    private static Player resolvePlayerDamager(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        if (damager instanceof Projectile projectile && projectile.getShooter() instanceof Player player) {
            return player;
        }
        return null;
    }
}
