// Stand-in for Paper's API (org.bukkit): only the members this plug-in and the stand-in server call.
package org.bukkit;

import java.util.Objects;
import java.util.regex.Pattern;

public final class NamespacedKey {
    public static final String MINECRAFT = "minecraft";
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    private final String namespace;
    private final String key;

    private NamespacedKey(String namespace, String key) {
        this.namespace = namespace;
        this.key = key;
    }

    /**
     * Bukkit rejects an invalid key with an exception; this stub accepts any key unchecked.
     */
    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey(MINECRAFT, key);
    }

    /** "ns:key" or a bare "key" (minecraft namespace); null when either part is empty or has invalid characters. */
    public static NamespacedKey fromString(String raw) {
        // Bukkit throws on null or empty input and reads ":key" as minecraft:key; this stub
        // returns null for all three.
        if (raw == null) {
            return null;
        }
        int colon = raw.indexOf(':');
        String namespace = colon < 0 ? MINECRAFT : raw.substring(0, colon);
        String key = colon < 0 ? raw : raw.substring(colon + 1);
        if (!NAMESPACE.matcher(namespace).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(namespace, key);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NamespacedKey that && namespace.equals(that.namespace) && key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
