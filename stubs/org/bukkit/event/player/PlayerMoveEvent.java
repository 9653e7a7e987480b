package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Stand-in for the Paper server's event: a player moves or turns.
 */
public record PlayerMoveEvent(Player getPlayer, Location getTo) {}
