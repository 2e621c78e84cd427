// Stand-in for Paper's server API: a value a plugin attached to something.
package org.bukkit.metadata;

public interface MetadataValue {
    Object value();

    // True for Boolean.TRUE or the text "true".
    default boolean asBoolean() { return Boolean.parseBoolean(String.valueOf(value())); }
}
