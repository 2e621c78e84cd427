/*
 * Intercepts commands under admin-chosen names and aliases before normal dispatch. reload rebuilds
 * a lower-cased label-to-action map from settings, plus a map of renamed old labels used for
 * hints. Both pre-process listeners run at LOWEST priority: a label found in the map is cancelled
 * and dispatched through run. run checks permissions, replies for disabled or moved commands, and
 * hands the link and admin actions to Commands.handle.
 */
package pro.telrevel.picolink;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Routes the built-in commands under admin-chosen names + aliases. Every
 * renamed/aliased label is swallowed in the pre-process events.
 *
 * Old labels (/link, /picolink) keep working as fallback aliases with a
 * "command-moved" hint, unless the admin shadows them.
 */
public final class CommandRouter implements Listener {

    private final PicoLinkPlugin plugin;
    private final Commands commands;
    /**
     * Keys are always lower case, matching the lower-cased labels produced by label().
     */
    private final Map<String, String> aliases = new HashMap<>();   // label -> action
    private final Map<String, String> moved = new HashMap<>();     // old label -> new name (hints)

    public CommandRouter(PicoLinkPlugin plugin, Commands commands) {
        this.plugin = plugin;
        this.commands = commands;
        reload();
    }

    /** Rebuilds the label map from the current settings. */
    public void reload() {
        aliases.clear();
        moved.clear();
        Settings s = plugin.settings();
        // Disabled commands stay mapped to an "-off" action, so they are still swallowed and
        // answered with a disabled message.
        add(s.commandLinkName, s.commandLinkAliases, s.commandLinkEnabled ? "link" : "link-off");
        add(s.commandAdminName, s.commandAdminAliases, s.commandAdminEnabled ? "admin" : "admin-off");
        // When disabled, the discord command is not mapped at all, and its label goes through
        // normal dispatch.
        if (s.commandDiscordEnabled) {
            add(s.commandDiscordName, s.commandDiscordAliases, "discord");
        }
        // Old labels stay as non-overriding fallbacks when renamed.
        if (!s.commandLinkName.equals("link")) {
            aliases.putIfAbsent("link", "link-off");
            // The hint is recorded even when an alias took the label, but run reads it only for
            // the "-off" actions.
            moved.putIfAbsent("link", s.commandLinkName);
        }
        if (!s.commandAdminName.equals("picolink")) {
            aliases.putIfAbsent("picolink", "admin-off");
            moved.putIfAbsent("picolink", s.commandAdminName);
        }
    }

    private void add(String name, List<String> extra, String target) {
        // A blank name skips its aliases too, so those labels are not intercepted.
        if (name == null || name.isBlank()) return;
        aliases.put(name.toLowerCase(Locale.ROOT), target);
        // Later puts overwrite earlier ones; because link, admin and discord are added in that
        // order, a label shared by two commands goes to the later one.
        if (extra != null) for (String a : extra) if (a != null && !a.isBlank()) aliases.put(a.toLowerCase(Locale.ROOT), target);
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerCommand(PlayerCommandPreprocessEvent e) {
        String msg = e.getMessage();
        // Requires a leading slash and at least one more character.
        if (msg == null || msg.length() < 2 || msg.charAt(0) != '/') return;
        String[] parts = msg.substring(1).trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return;
        String label = label(parts[0]);
        String target = aliases.get(label);
        if (target == null) return;
        // Cancelling stops the server's normal command handling from also processing the line.
        e.setCancelled(true);
        run(e.getPlayer(), target, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onConsoleCommand(ServerCommandEvent e) {
        String msg = e.getCommand();
        // Console lines carry no slash, so the first token is the label itself.
        if (msg == null || msg.isBlank()) return;
        String[] parts = msg.trim().split("\\s+");
        String label = label(parts[0]);
        String target = aliases.get(label);
        if (target == null) return;
        e.setCancelled(true);
        run(e.getSender(), target, label, Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Lower-case label, namespace prefix (minecraft:...) stripped. */
    private static String label(String raw) {
        String l = raw.toLowerCase(Locale.ROOT);
        int colon = l.indexOf(':');
        // Any namespace is stripped, e.g. "PicoLink:Link" becomes "link".
        return colon >= 0 ? l.substring(colon + 1) : l;
    }

    private void run(CommandSender sender, String target, String label, String[] args) {
        Settings s = plugin.settings();
        switch (target) {
            case "link" -> {
                // Permissions are checked here because intercepted commands bypass the registered
                // commands' own checks.
                if (!sender.hasPermission("picolink.link")) { plugin.lang().send(sender, "no-permission"); return; }
                commands.handle(sender, "link", args);
            }
            case "admin" -> {
                if (!sender.hasPermission("picolink.admin")) { plugin.lang().send(sender, "no-permission"); return; }
                commands.handle(sender, "picolink", args);
            }
            case "discord" -> {
                if (!sender.hasPermission("picolink.link")) { plugin.lang().send(sender, "no-permission"); return; }
                // A blank configured text falls back to a fixed default.
                String text = s.commandDiscordText.isBlank() ? "Discord: https://discord.gg/" : s.commandDiscordText;
                // {server}, {player} and {online} are substituted before the text is parsed as
                // MiniMessage, so the configured text may contain tags.
                text = text.replace("{server}", Bukkit.getServer().getName())
                        .replace("{player}", sender.getName())
                        .replace("{online}", String.valueOf(Bukkit.getOnlinePlayers().size()));
                sender.sendMessage(MiniMessage.miniMessage().deserialize(text));
            }
            case "link-off" -> {
                // Only renamed old labels have a hint; any other disabled label gets
                // "command-disabled".
                String to = moved.get(label);
                if (to != null) plugin.lang().send(sender, "command-moved", Placeholder.unparsed("command", to));
                else plugin.lang().send(sender, "command-disabled");
            }
            case "admin-off" -> {
                String to = moved.get(label);
                if (to != null) plugin.lang().send(sender, "command-moved", Placeholder.unparsed("command", to));
                else plugin.lang().send(sender, "command-disabled");
            }
            default -> {}
        }
    }

    /** Labels currently swallowed. */
    public Set<String> labels() { return new HashSet<>(aliases.keySet()); }
}
