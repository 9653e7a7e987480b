package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Stand-in for the Paper server's command sender, which is the console unless it is a player. It
 * prints each thing it is shown as "[name] text" and keeps it in shown.
 */
public class CommandSender implements Audience {
    public final List<String> shown = new ArrayList<>();
    private final String name;

    public CommandSender(String name) { this.name = name; }

    public String getName() { return name; }

    /** The console holds every permission. */
    public boolean hasPermission(String permission) { return true; }

    @Override
    public void sendMessage(Component message) { show(plain(message) + clicks(message)); }

    public void show(String line) {
        shown.add(line);
        System.out.println("[" + name + "] " + line);
    }

    protected static String plain(Component text) {
        return PlainTextComponentSerializer.plainText().serialize(text);
    }

    private static String clicks(Component text) {
        String out = text.clickEvent() == null ? "" : " {click: " + text.clickEvent().value() + "}";
        for (Component child : text.children()) out += clicks(child);
        return out;
    }
}
