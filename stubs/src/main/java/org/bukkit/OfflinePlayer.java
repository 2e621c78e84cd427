// Stand-in for Paper's server API: a player's record, kept after they leave.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    boolean isOp();
    boolean hasPlayedBefore();
    long getFirstPlayed();
    long getLastSeen();
    long getLastLogin();
    int getStatistic(Statistic statistic);
    boolean isBanned();
    // Null while offline.
    Player getPlayer();
}
