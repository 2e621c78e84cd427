// Stand-in for Paper's server API: settings in memory, addressed by dotted paths ("a.b.c").
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;

public abstract class FileConfiguration {
    protected final Map<String, Object> root = new LinkedHashMap<>();
    /**
     * Only a header is kept here; Bukkit's configuration options also carry copyDefaults and a
     * path separator, while this stub always splits paths on a dot.
     */
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private FileConfiguration defaults;

    public FileConfigurationOptions options() { return options; }

    private Object get(String path) {
        Object node = root;
        for (String key : path.split("\\.")) node = node instanceof Map<?, ?> m ? m.get(key) : null;
        return node;
    }

    // Read where no default is given: an unset path falls back to the defaults.
    public void setDefaults(FileConfiguration defaults) { this.defaults = defaults; }

    private boolean unset(String path) { return get(path) == null && defaults != null; }

    public String getString(String path) { return unset(path) ? defaults.getString(path) : getString(path, null); }

    // Scalars read as text; sections and lists do not.
    public String getString(String path, String def) {
        Object v = get(path);
        // Bukkit's getString gives the text form of any value that is set, a list included,
        // instead of def; here a section or list gives def.
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }

    // The list's scalars as text; empty if unset.
    public List<String> getStringList(String path) {
        if (unset(path)) return defaults.getStringList(path);
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> l) for (Object o : l) if (o != null && !(o instanceof Map || o instanceof List)) out.add(o.toString());
        return out;
    }

    // Makes sections on the way; null removes the value.
    @SuppressWarnings("unchecked")
    public void set(String path, Object value) {
        String[] keys = path.split("\\.");
        Map<String, Object> node = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(node.get(keys[i]) instanceof Map)) node.put(keys[i], new LinkedHashMap<String, Object>());
            node = (Map<String, Object>) node.get(keys[i]);
        }
        if (value == null) node.remove(keys[keys.length - 1]);
        else node.put(keys[keys.length - 1], value);
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }

    public abstract String saveToString();

    // Replaces the contents; throws on text that does not parse.
    public abstract void loadFromString(String contents);
}
