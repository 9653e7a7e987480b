package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for the Paper server's entity: an id and a place.
 */
public class Entity extends CommandSender {
    private final UUID id;
    private Location location;

    public Entity(String name, UUID id, Location location) {
        super(name);
        this.id = id;
        this.location = location;
    }

    public UUID getUniqueId() { return id; }

    public Location getLocation() { return location; }

    public void setLocation(Location location) { this.location = location; }

    public World getWorld() { return location.getWorld(); }

    /**
     * Moves and records a line, returning nothing; Bukkit's teleport returns whether it succeeded.
     */
    public void teleport(Location to) {
        location = to;
        show("teleport to " + to);
    }
}
