// Stand-in for Paper's server API: loads the plugins of every plugin.yml on the class path and runs their listeners.
package standin;

import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Level;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.*;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.*;

final class StandInPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler spec) {}

    private final StandInServer server;
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private volatile List<Handler> handlers = List.of();   // by priority; replaced whole
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, PermissionDefault> permissions = new ConcurrentHashMap<>();

    StandInPluginManager(StandInServer server) { this.server = server; }

    void loadAll(ClassLoader loader) {
        List<JavaPlugin> found = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources("plugin.yml"))) {
                try {
                    URLConnection c = url.openConnection();
                    c.setUseCaches(false);
                    PluginDescriptionFile d;
                    try (InputStream in = c.getInputStream()) {
                        d = new PluginDescriptionFile(in);
                    }
                    if (found.stream().anyMatch(p -> p.getName().equals(d.getName()))) throw new IllegalStateException("a second " + d.getName());
                    found.add(JavaPluginLoader.load(server, d, url, loader));
                } catch (Exception | LinkageError e) {
                    server.getLogger().log(Level.SEVERE, "Could not load plugin.yml at " + url, e);
                }
            }
        } catch (IOException e) {
            server.getLogger().log(Level.SEVERE, "Could not look for plugins", e);
        }
        // A plugin waits for the (soft) dependencies it names that are present; on a cycle the first goes.
        while (!found.isEmpty()) {
            JavaPlugin next = found.stream().filter(p -> description(p).getLoadAfter().stream()
                    .noneMatch(d -> found.stream().anyMatch(o -> o != p && o.getName().equals(d)))).findFirst().orElse(found.get(0));
            found.remove(next);
            next.getLogger().info("Loading " + full(next));
            plugins.add(next);
            description(next).getPermissions().forEach(permissions::putIfAbsent);
        }
    }

    private static PluginDescriptionFile description(Plugin p) { return (PluginDescriptionFile) p.getPluginMeta(); }

    static String full(Plugin p) { return p.getName() + " v" + p.getPluginMeta().getVersion(); }

    void enableAll() {
        for (JavaPlugin p : plugins) {
            p.getLogger().info("Enabling " + full(p));
            // Labels: name and aliases, bare (first plugin keeps it) and as "<plugin>:label".
            for (String name : description(p).getCommands().keySet()) {
                PluginCommand pc = p.getCommand(name);
                List<String> labels = new ArrayList<>(pc.getAliases());
                labels.add(name);
                for (String l : labels) {
                    commands.putIfAbsent(l.toLowerCase(Locale.ROOT), pc);
                    commands.put((p.getName() + ":" + l).toLowerCase(Locale.ROOT), pc);
                }
            }
            try {
                JavaPluginLoader.enable(p);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + full(p) + " (Is it up to date?)", t);
                disable(p);
            }
        }
    }

    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) if (plugins.get(i).isEnabled()) disable(plugins.get(i));
    }

    private void disable(JavaPlugin p) {
        p.getLogger().info("Disabling " + full(p));
        try {
            JavaPluginLoader.disable(p);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + full(p), t);
        }
        server.getScheduler().cancelTasks(p);
        commands.values().removeIf(c -> c.getPlugin() == p);
        synchronized (this) {
            handlers = handlers.stream().filter(h -> h.plugin() != p).toList();
        }
    }

    PluginCommand command(String label) { return commands.get(label.toLowerCase(Locale.ROOT)); }

    // Declared nodes to their plugin.yml defaults.
    Map<String, PermissionDefault> permissions() { return permissions; }

    /**
     * Nothing checks that the plugin is enabled here; Bukkit throws IllegalPluginAccessException
     * when a disabled plugin registers a listener.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        List<Handler> added = new ArrayList<>();
        for (Method m : methods) {
            EventHandler spec = m.getAnnotation(EventHandler.class);
            if (spec == null || m.isBridge()) continue;
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                plugin.getLogger().severe("Invalid EventHandler method " + m);
                continue;
            }
            m.setAccessible(true);
            added.add(new Handler(plugin, listener, m, spec));
        }
        synchronized (this) {
            List<Handler> all = new ArrayList<>(handlers);
            all.addAll(added);
            // Stable: equal priorities keep their registration order.
            all.sort(Comparator.comparing(h -> h.spec().priority()));
            handlers = List.copyOf(all);
        }
    }

    /**
     * Any thread may fire any event here; Paper throws IllegalStateException when a synchronous
     * event is fired off the main thread or an asynchronous one on it.
     */
    @Override
    public void callEvent(Event event) {
        for (Handler h : handlers) {
            // Handlers match by parameter type, so one declared for a supertype also receives
            // subtypes, which Bukkit would keep from it when the subtype declares its own
            // HandlerList.
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.spec().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (Exception e) {
                Throwable cause = e instanceof InvocationTargetException ite ? ite.getCause() : e;
                h.plugin().getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + full(h.plugin()), cause);
            }
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }
}
