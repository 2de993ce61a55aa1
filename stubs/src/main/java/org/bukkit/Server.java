// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    File getWorldContainer();

    List<World> getWorlds();

    Entity getEntity(UUID uuid);

    Collection<? extends Player> getOnlinePlayers();

    double[] getTPS();
}
