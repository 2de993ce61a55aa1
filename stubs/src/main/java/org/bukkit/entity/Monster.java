// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.entity;

public interface Monster extends Creature, Enemy {
}
