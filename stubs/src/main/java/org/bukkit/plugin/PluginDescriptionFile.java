// Stand-in for Paper's server API: a plugin's plugin.yml.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile implements PluginMeta {
    private final Map<?, ?> yml;
    private final Map<String, PermissionDefault> permissions = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream in) {
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(new InputStreamReader(in, StandardCharsets.UTF_8));
        // Bukkit reports a missing field as the checked InvalidDescriptionException and also
        // rejects a name with characters outside letters, digits, space, underscore, dot and
        // hyphen; this stub throws IllegalArgumentException and checks no characters.
        if (!(data instanceof Map<?, ?> m) || !m.containsKey("name") || !m.containsKey("main") || !m.containsKey("version")) {
            throw new IllegalArgumentException("plugin.yml needs name, main and version");
        }
        yml = m;
        section("permissions").forEach((node, p) -> {
            // An unstated default is op-only.
            Object d = p instanceof Map<?, ?> pm ? pm.get("default") : null;
            PermissionDefault pd = d == null ? PermissionDefault.OP : PermissionDefault.getByName(d.toString());
            if (pd == null) throw new IllegalArgumentException("Bad default '" + d + "' of permission " + node);
            permissions.put(node.toString().toLowerCase(Locale.ROOT), pd);
        });
    }

    private Map<?, ?> section(String key) { return yml.get(key) instanceof Map<?, ?> m ? m : Map.of(); }

    // One name or a list of names.
    public static List<String> names(Object o) {
        List<String> out = new ArrayList<>();
        if (o instanceof List<?> l) l.forEach(x -> out.add(String.valueOf(x)));
        else if (o != null) out.add(o.toString());
        return out;
    }

    @Override public String getName() { return yml.get("name").toString(); }
    @Override public String getVersion() { return yml.get("version").toString(); }
    public String getMain() { return yml.get("main").toString(); }

    // depend and softdepend: plugins to enable first.
    public List<String> getLoadAfter() {
        List<String> out = names(yml.get("depend"));
        out.addAll(names(yml.get("softdepend")));
        return out;
    }

    // Command name to {permission, usage, aliases}.
    public Map<String, Map<?, ?>> getCommands() {
        Map<String, Map<?, ?>> out = new LinkedHashMap<>();
        section("commands").forEach((k, v) -> out.put(k.toString(), v instanceof Map<?, ?> m ? m : Map.of()));
        return out;
    }

    // Declared nodes, lower case, to their defaults.
    public Map<String, PermissionDefault> getPermissions() { return permissions; }
}
