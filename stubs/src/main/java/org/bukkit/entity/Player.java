// Stand-in for Paper's server API: a player online (or a kept reference to one who left).
package org.bukkit.entity;

import java.util.*;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.PermissionAttachmentInfo;

public interface Player extends OfflinePlayer, CommandSender {
    Component displayName();
    World getWorld();
    List<MetadataValue> getMetadata(String key);
    // Explicitly set permissions, plus declared ones whose default applies.
    Set<PermissionAttachmentInfo> getEffectivePermissions();
}
