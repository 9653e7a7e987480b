package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for the Paper server's command: one that a plug-in declares in its plugin.yml.
 */
public final class Command {
    private final String name;
    private TabExecutor executor;
    private TabExecutor completer;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }

    public void setExecutor(TabExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabExecutor completer) { this.completer = completer; }

    public void execute(CommandSender sender, String label, String[] args) {
        // Ignores a false onCommand result, where Bukkit's plugin command shows the usage.
        if (executor != null) executor.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
