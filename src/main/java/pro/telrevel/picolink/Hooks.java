/*
 * Reads a player's permission groups, placeholder text and town from other plugins at the moment
 * of each call. It also polls the online players' groups on the server scheduler and reports the
 * ones that changed. town() goes through placeholders(), which returns the text untouched when
 * PlaceholderAPI is not enabled, and onGroupChange compares successive groups() results for each
 * player.
 */
package pro.telrevel.picolink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.Plugin;

/** Permission groups, towns and placeholders from other plugins, looked up when asked. */
public final class Hooks {

    private static final String TOWN = "%townyadvanced_town%";

    public Hooks(PicoLinkPlugin plugin) {
        // Every hook checks its plugin when called, so nothing is kept here.
    }

    /** Names of the group.<name> permissions the player has set true, sorted. */
    public List<String> groups(Player p) {
        Set<String> out = new TreeSet<>();
        for (PermissionAttachmentInfo i : p.getEffectivePermissions()) {
            // The 6 skips "group.", so "group.vip" gives "vip"; permissions set false are skipped,
            // and the TreeSet drops duplicates.
            if (i.getValue() && i.getPermission().startsWith("group.")) out.add(i.getPermission().substring(6));
        }
        return new ArrayList<>(out);
    }

    public String placeholders(Player p, String text) {
        if (!Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")) return text;
        return PlaceholderAPI.setPlaceholders(p, text);
    }

    /** "" when the towns placeholder comes back unexpanded or blank. */
    public String town(Player p) {
        String t = placeholders(p, TOWN);
        // Without PlaceholderAPI the text comes back as given, still containing the placeholder,
        // so the result is "".
        return t == null || t.isBlank() || t.contains(TOWN) ? "" : t.trim();
    }

    /** Every 5 s: a player whose groups differ from the last look is handed to changed. */
    public void onGroupChange(Plugin plugin, Consumer<UUID> changed) {
        // Touched only by the timer task, which runs on the main server thread.
        Map<UUID, List<String>> seen = new HashMap<>();
        Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            Set<UUID> online = new HashSet<>();
            for (Player p : Bukkit.getOnlinePlayers()) {
                online.add(p.getUniqueId());
                // put returns the previous list, and the new list is read back for the comparison.
                List<String> before = seen.put(p.getUniqueId(), groups(p));
                // The first sight of a player is no change.
                if (before != null && !before.equals(seen.get(p.getUniqueId()))) changed.accept(p.getUniqueId());
            }
            // Players who left are forgotten, so when they rejoin, the first look again counts as
            // no change.
            seen.keySet().retainAll(online);
        }, 100L, 100L);
    }
}
