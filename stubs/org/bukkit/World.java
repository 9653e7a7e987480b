package org.bukkit;

/**
 * Stand-in for the Paper server's world: the server keeps one per name.
 */
public record World(String getName) {}
