// Stand-in for Paper's server API: one permission a player has, and its value.
package org.bukkit.permissions;

public record PermissionAttachmentInfo(String getPermission, boolean getValue) {}
