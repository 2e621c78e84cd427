// Stand-in for Paper's server API: a namespace:key identifier.
package org.bukkit;

/**
 * No checks here; Bukkit's constructor rejects invalid namespace or key characters.
 */
public record NamespacedKey(String getNamespace, String getKey) {
    public static NamespacedKey minecraft(String key) { return new NamespacedKey("minecraft", key); }

    @Override public String toString() { return getNamespace + ":" + getKey; }
}
