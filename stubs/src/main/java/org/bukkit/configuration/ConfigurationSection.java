// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A tree of values addressed by dotted paths such as {@code settings.tps.activate-below}. */
public class ConfigurationSection {
    private final Map<String, Object> values = new LinkedHashMap<>();

    /** Copies a parsed YAML map, turning nested maps into sections. */
    protected void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> nested) {
                ConfigurationSection section = new ConfigurationSection();
                section.putAll(nested);
                value = section;
            }
            values.put(String.valueOf(entry.getKey()), value);
        }
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                for (String child : section.getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    /**
     * An empty path gives null here, while Bukkit returns the section itself; this stub also keeps
     * no default values, so an unset path has nothing to fall back on.
     */
    public Object get(String path) {
        ConfigurationSection section = this;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.values.get(parts[i]) instanceof ConfigurationSection child)) {
                return null;
            }
            section = child;
        }
        return section.values.get(parts[parts.length - 1]);
    }

    /**
     * This checks only the section's own values; Bukkit's isSet can also count a value from the
     * default values.
     */
    public boolean isSet(String path) {
        return get(path) != null;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public double getDouble(String path, double def) {
        return get(path) instanceof Number number ? number.doubleValue() : def;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, false);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    /** Scalars (text, numbers, booleans) as text; a list, a section or nothing gives def. */
    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof ConfigurationSection || value instanceof List<?>
                ? def
                : value.toString();
    }

    /** The scalar entries of a list; anything else gives an empty list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object entry : list) {
                if (entry != null && !(entry instanceof Map<?, ?>) && !(entry instanceof List<?>)) {
                    result.add(entry.toString());
                }
            }
        }
        return result;
    }
}
