// Stand-in for Paper's server API: a player, and the record kept of them after they leave.
package standin;

import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import org.bukkit.*;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.permissions.*;

final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private volatile boolean online, op, vanished;
    private volatile long firstPlayed, lastSeen, joinedAt, playedMillis;

    // name null: the blank profile of an unknown id.
    StandInPlayer(StandInServer server, String name, UUID id) {
        this.server = server;
        this.name = name;
        this.id = id;
    }

    // Offline mode: the id comes from the name.
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void login() {
        joinedAt = System.currentTimeMillis();
        if (firstPlayed == 0) firstPlayed = joinedAt;
        online = true;
    }

    void logout() {
        lastSeen = System.currentTimeMillis();
        playedMillis += lastSeen - joinedAt;
        online = false;
    }

    void setOp(boolean value) { op = value; }
    void setPermission(String node, boolean value) { permissions.put(node.toLowerCase(Locale.ROOT), value); }
    void setVanished(boolean value) { vanished = value; }

    @Override public UUID getUniqueId() { return id; }
    @Override public String getName() { return name; }
    @Override public Component displayName() { return Component.text(name); }
    @Override public World getWorld() { return server.world(); }
    @Override public boolean isOnline() { return online; }
    @Override public boolean isOp() { return op; }
    @Override public boolean hasPlayedBefore() { return firstPlayed > 0; }
    @Override public long getFirstPlayed() { return firstPlayed; }
    @Override public long getLastLogin() { return joinedAt; }
    @Override public long getLastSeen() { return online ? System.currentTimeMillis() : lastSeen; }
    /**
     * Always false in this stub, so ban checks pass; Bukkit consults the server's ban list.
     */
    @Override public boolean isBanned() { return false; }
    @Override public Player getPlayer() { return online ? this : null; }

    // Set by the console's "vanish" line, the way vanish plugins do.
    @Override
    public List<MetadataValue> getMetadata(String key) {
        // Only the "vanished" key has a value, and setMetadata plays no part; in Bukkit the list
        // holds whatever plugins stored under the key.
        boolean v = vanished;
        return key.equals("vanished") ? List.of(() -> v) : List.of();
    }

    // PLAY_ONE_MINUTE counts ticks online: 20 a second.
    @Override
    public int getStatistic(Statistic statistic) {
        // The statistic argument is ignored, so every statistic returns the ticks played; Bukkit
        // keeps a count per statistic and throws for those that need a block, item or entity.
        return (int) ((playedMillis + (online ? System.currentTimeMillis() - joinedAt : 0)) / 50);
    }

    // Only an online player sees messages: "[to name] text".
    @Override
    public void sendMessage(Component message) {
        if (online) server.print("[to " + name + "] " + StandInServer.plain(message));
    }

    // A node set with "perm" wins, then its plugin.yml default; a node nobody declares is op-only.
    @Override
    public boolean hasPermission(String node) {
        String n = node.toLowerCase(Locale.ROOT);
        Boolean set = permissions.get(n);
        PermissionDefault d = server.getPluginManager().permissions().get(n);
        return set != null ? set : d == null ? op : d.getValue(op);
    }

    @Override
    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        Set<PermissionAttachmentInfo> out = new HashSet<>();
        permissions.forEach((n, v) -> out.add(new PermissionAttachmentInfo(n, v)));
        server.getPluginManager().permissions().forEach((n, d) -> {
            if (!permissions.containsKey(n) && d.getValue(op)) out.add(new PermissionAttachmentInfo(n, true));
        });
        return out;
    }
}
