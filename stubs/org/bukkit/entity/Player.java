package org.bukkit.entity;

import java.util.UUID;

import net.kyori.adventure.title.Title;

import org.bukkit.Location;

/**
 * Stand-in for the Paper server's player. Players hold no permission; titles and sounds are
 * printed.
 */
public final class Player extends Entity {
    private boolean online = true;

    public Player(String name, UUID id, Location location) { super(name, id, location); }

    public boolean isOnline() { return online; }

    public void setOnline(boolean online) { this.online = online; }

    /**
     * Every permission check fails here, even for ops and defaults, unlike Paper.
     */
    @Override
    public boolean hasPermission(String permission) { return false; }

    @Override
    public void showTitle(Title title) { show("title: " + plain(title.title()) + " | " + plain(title.subtitle())); }

    public void playSound(Location at, String sound, float volume, float pitch) {
        show("sound: " + sound + " " + volume + " " + pitch + " at " + at);
    }
}
