package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

/**
 * Stand-in for the Paper server's event: an entity takes damage.
 */
public record EntityDamageEvent(Entity getEntity) {}
