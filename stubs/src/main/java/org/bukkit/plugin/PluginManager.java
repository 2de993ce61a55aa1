// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.plugin;

import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

public class PluginManager {
    public void registerEvents(Listener listener, Plugin plugin) {
        HandlerList.register(listener);
    }
}
