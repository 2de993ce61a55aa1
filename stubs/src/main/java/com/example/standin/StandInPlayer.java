// Stand-in for the Paper server: the host's part that this plug-in needs, and no more.
package com.example.standin;

import java.util.HashSet;
import java.util.Set;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/** A player: op holds every permission; others hold those given on the console. */
public final class StandInPlayer extends StandInEntity implements Player {
    private final String name;
    private final StandInServer server;
    private boolean op;
    private final Set<String> permissions = new HashSet<>();

    StandInPlayer(StandInServer server, int entityId, String name, StandInWorld world, double x, double y, double z) {
        super(entityId, EntityType.PLAYER, world, x, y, z);
        this.server = server;
        this.name = name;
    }

    void setOp(boolean value) {
        op = value;
    }

    void setPermissions(Set<String> granted) {
        permissions.clear();
        permissions.addAll(granted);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean hasPermission(String permission) {
        // Op holds every permission and others only granted ones; Bukkit also applies each
        // permission's default, so an op lacks one that defaults to false.
        return op || permissions.contains(permission);
    }

    @Override
    public void sendMessage(String message) {
        sendMessage(Component.text(message));
    }

    @Override
    public void sendMessage(Component message) {
        server.print("[to " + name + "] ", message);
    }

    @Override
    public void sendActionBar(Component message) {
        server.print("[action bar to " + name + "] ", message);
    }
}
