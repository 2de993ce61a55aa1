// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.entity;

import java.util.Locale;

import org.bukkit.NamespacedKey;

public enum EntityType {
    PLAYER,
    ARROW,
    COW,
    WOLF,
    ZOMBIE,
    SKELETON,
    PILLAGER,
    SQUID,
    VILLAGER,
    IRON_GOLEM,
    BAT,
    BLAZE,
    GHAST,
    PHANTOM,
    VEX,
    BREEZE;

    private final NamespacedKey key = NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));

    public NamespacedKey getKey() {
        return key;
    }
}
