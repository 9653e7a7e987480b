package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Stand-in for the Paper server's event: a player leaves the server.
 */
public record PlayerQuitEvent(Player getPlayer) {}
