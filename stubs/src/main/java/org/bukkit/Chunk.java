// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit;

import org.bukkit.entity.Entity;

public interface Chunk {
    int getX();

    int getZ();

    Entity[] getEntities();
}
