// Stand-in for Paper's server API: a configuration read and written as YAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class YamlConfiguration extends FileConfiguration {

    @Override
    public String saveToString() {
        StringBuilder out = new StringBuilder();
        for (String line : options().getHeader()) out.append(line.isEmpty() ? "#" : "# " + line).append('\n');
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setSplitLines(false);
        return root.isEmpty() ? out.toString() : out.append(new Yaml(o).dump(root)).toString();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void loadFromString(String contents) {
        // Text that does not parse throws SnakeYAML's unchecked exception or
        // IllegalArgumentException here, where Bukkit throws the checked
        // InvalidConfigurationException.
        Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(contents);
        if (data != null && !(data instanceof Map)) throw new IllegalArgumentException("The top level is not a map");
        root.clear();
        if (data != null) root.putAll((Map<String, Object>) keysAsText(data));
    }

    // Keys become text all the way down ("1" not 1).
    private static Object keysAsText(Object v) {
        if (v instanceof List<?> l) return new ArrayList<>(l.stream().map(YamlConfiguration::keysAsText).toList());
        if (!(v instanceof Map<?, ?> m)) return v;
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, x) -> out.put(String.valueOf(k), keysAsText(x)));
        return out;
    }

    // A missing file is empty; a broken one is logged and empty; neither throws.
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return file.isFile() ? parse(Files.readString(file.toPath(), StandardCharsets.UTF_8), file.toString()) : new YamlConfiguration();
        } catch (IOException e) {
            // A read error gives an empty configuration with no log entry here, where Bukkit logs
            // it as SEVERE.
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        StringWriter text = new StringWriter();
        try {
            reader.transferTo(text);
        } catch (IOException ignored) {
        }
        return parse(text.toString(), "a stream");
    }

    private static YamlConfiguration parse(String text, String source) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            c.loadFromString(text);
        } catch (RuntimeException e) {
            if (Bukkit.getServer() != null) Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + source, e);
        }
        return c;
    }
}
