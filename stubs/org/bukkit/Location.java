package org.bukkit;

/**
 * Stand-in for the Paper server's location: a world and x, y, z.
 */
public record Location(World getWorld, double x, double y, double z) {

    public int getBlockX() { return (int) Math.floor(x); }

    public int getBlockY() { return (int) Math.floor(y); }

    public int getBlockZ() { return (int) Math.floor(z); }

    @Override
    public String toString() { return getWorld.getName() + " " + x + " " + y + " " + z; }
}
