// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.entity;

/** A hostile mob, whether or not it is a Monster (a ghast or a phantom is not). */
public interface Enemy extends LivingEntity {
}
