/*
 * Implements the player link command and the admin command behind one entry point, handle, which
 * is used both by Bukkit dispatch and by CommandRouter. Linking sends "link_start" or "link_claim"
 * to the gateway, and the replies return asynchronously through the gateway subscriptions in
 * Bridge. The admin subcommands claim a setup code, reload, disconnect and clear the secret, or
 * report status.
 */
package pro.telrevel.picolink;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

/** /link (players) and /picolink (admin). */
public final class Commands implements TabExecutor {

    private final PicoLinkPlugin plugin;

    public Commands(PicoLinkPlugin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Dispatches on the command's registered name, not on the label typed, so Bukkit aliases
        // behave like the main name.
        return handle(sender, command.getName(), args);
    }

    /**
     * Real entry point, also used by CommandRouter which renames/aliases the
     * built-in commands.
     */
    public boolean handle(CommandSender sender, String name, String[] args) {
        // "link" is matched case-insensitively; every other name is treated as the admin command.
        if (name.equalsIgnoreCase("link")) return link(sender, args);
        Lang lang = plugin.lang();
        // With no arguments the subcommand is "status", and unknown subcommands also fall through
        // to the status report.
        String sub = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "status";
        switch (sub) {
            case "setup" -> {
                if (args.length < 2) { lang.send(sender, "setup-usage"); return true; }
                String code = args[1].trim().toUpperCase(Locale.ROOT);
                // Accepts 8 letters or digits with an optional hyphen after the fourth:
                // "abcd-1234" is upper-cased to "ABCD-1234" and passes, while "ABC-12345" fails.
                if (!code.matches("[A-Z0-9]{4}-?[A-Z0-9]{4}")) {
                    lang.send(sender, "setup-bad-code");
                    return true;
                }
                lang.send(sender, "setup-connecting");
                // A null reason means the claim succeeded; the reply is scheduled on the server
                // thread because the callback may arrive from elsewhere.
                plugin.gateway().claim(code, reason -> Bukkit.getScheduler().runTask(plugin, () -> {
                    if (reason == null) plugin.lang().send(sender, "setup-ok",
                            Placeholder.unparsed("guild", plugin.gateway().guildName()));
                    else plugin.lang().send(sender, "setup-failed", Placeholder.unparsed("reason", reason));
                }));
            }
            case "reload" -> {
                plugin.reloadAll();
                // lang is fetched again because reloadAll may replace the language object.
                lang = plugin.lang();
                lang.send(sender, "reloaded");
            }
            case "disconnect" -> {
                // The gateway is stopped before the secret is cleared.
                plugin.gateway().stop();
                plugin.secret().clear();
                lang.send(sender, "disconnected");
            }
            default -> {
                // Reports "not configured" first, then "connected" with the guild and server id,
                // otherwise the gateway's last error.
                if (!plugin.secret().configured()) lang.send(sender, "status-not-configured");
                else if (plugin.gateway().connected()) lang.send(sender, "status-connected",
                        Placeholder.unparsed("guild", plugin.gateway().guildName()),
                        Placeholder.unparsed("server", plugin.secret().serverId()));
                else lang.send(sender, "status-disconnected",
                        Placeholder.unparsed("reason", plugin.gateway().lastError()));
            }
        }
        return true;
    }

    public boolean link(CommandSender sender, String[] args) {
        Lang lang = plugin.lang();
        if (!(sender instanceof Player p)) { lang.send(sender, "only-players"); return true; }
        if (!plugin.settings().linking) { lang.send(sender, "feature-off"); return true; }
        if (!plugin.gateway().connected()) { lang.send(sender, "not-connected"); return true; }

        JsonObject d = new JsonObject();
        d.addProperty("uuid", p.getUniqueId().toString());
        d.addProperty("name", p.getName());
        if (args.length > 0) {
            String code = args[0].trim().toUpperCase(Locale.ROOT);
            // Link codes are 4 to 10 letters or digits with no hyphen, checked after upper-casing.
            if (!code.matches("[A-Z0-9]{4,10}")) {
                lang.send(sender, "link-failed", Placeholder.unparsed("reason", "bad code"));
                return true;
            }
            d.addProperty("code", code);
            lang.send(sender, "link-wait");
            plugin.gateway().send("link_claim", d);
        } else {
            // With no code, the gateway answers with a "link_code" message, which Bridge shows to
            // the player.
            plugin.gateway().send("link_start", d);   // code arrives async
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests only for the first argument of picolink, filtering by the typed prefix; all
        // other cases return an empty list.
        if (command.getName().equalsIgnoreCase("picolink") && args.length == 1)
            return List.of("setup", "status", "reload", "disconnect").stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
        return List.of();
    }
}
