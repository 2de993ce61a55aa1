// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit;

import org.bukkit.block.Block;

/**
 * Holds no yaw or pitch, unlike Bukkit's Location.
 */
public class Location implements Cloneable {
    private World world;
    private double x;
    private double y;
    private double z;

    public Location(World world, double x, double y, double z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public Block getBlock() {
        return world.getBlockAt(this);
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z);
    }

    @Override
    public String toString() {
        // Bukkit's Location prints a different format, listing every field by name.
        return String.format(java.util.Locale.ROOT, "%s (%.1f, %.1f, %.1f)",
                world == null ? "?" : world.getName(), x, y, z);
    }
}
