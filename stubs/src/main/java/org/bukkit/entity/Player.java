// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends LivingEntity, CommandSender, ProjectileSource {
    void sendActionBar(Component message);
}
