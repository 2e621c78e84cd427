// Stand-in for Paper's server API: a command from a plugin's plugin.yml.
package org.bukkit.command;

import java.util.List;
import net.kyori.adventure.text.Component;
import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final List<String> aliases;
    private final String permission, usage;
    private final Plugin owner;
    private volatile CommandExecutor executor;
    private volatile TabCompleter completer;

    public PluginCommand(String name, List<String> aliases, String permission, String usage, Plugin owner) {
        super(name);
        this.aliases = List.copyOf(aliases);
        this.permission = permission;
        this.usage = usage;
        this.owner = owner;
    }

    public List<String> getAliases() { return aliases; }
    @Override public String getPermission() { return permission; }
    public Plugin getPlugin() { return owner; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    // The permission is checked first; a false result shows the plugin.yml usage. True once handled.
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        // Bukkit first throws CommandException when the owning plugin is disabled; this stub skips
        // that check.
        if (!testPermissionSilent(sender)) {
            sender.sendMessage(Component.text("You do not have permission to use this command."));
            return true;
        }
        try {
            CommandExecutor ex = executor;
            if ((ex == null || !ex.onCommand(sender, this, label, args)) && usage != null) {
                sender.sendMessage(Component.text(usage.replace("<command>", label)));
            }
        } catch (RuntimeException | Error e) {
            throw new CommandException("Unhandled exception executing command '" + label + "' in plugin "
                    + owner.getName() + " v" + owner.getPluginMeta().getVersion(), e);
        }
        return true;
    }

    // The completer's list; empty without one.
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tc = completer;
        // Without a completer, Bukkit tries an executor that also completes, then falls back to
        // online player names; this stub returns an empty list.
        List<String> out = tc == null ? null : tc.onTabComplete(sender, this, alias, args);
        return out == null ? List.of() : out;
    }
}
