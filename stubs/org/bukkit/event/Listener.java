package org.bukkit.event;

/**
 * Stand-in for the Paper server's mark on a class that has event methods.
 */
public interface Listener {}
