package org.bukkit.configuration.file;

import java.util.Map;

/**
 * Stand-in for the Paper server's plug-in config: YAML read by SnakeYAML, looked up by dotted path.
 * A missing path, or a value of another type, gives the default.
 */
public final class FileConfiguration {
    private final Object root;

    public FileConfiguration(Object root) { this.root = root; }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map<?, ?> section)) return null;
            node = section.get(key);
        }
        return node;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }

    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
}
