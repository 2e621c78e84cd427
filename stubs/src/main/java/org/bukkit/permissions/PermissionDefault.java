// Stand-in for Paper's server API: who has a permission nobody set explicitly.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    public boolean getValue(boolean op) {
        return this == TRUE || this == OP && op || this == NOT_OP && !op;
    }

    // plugin.yml spellings: true, false, op, not op; null for anything else.
    public static PermissionDefault getByName(String name) {
        // Bukkit also accepts forms such as "!op", "operator" and "admin"; here they give null.
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[\\s_]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "notop" -> NOT_OP;
            default -> null;
        };
    }
}
