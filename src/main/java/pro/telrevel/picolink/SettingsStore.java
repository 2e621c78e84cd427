package pro.telrevel.picolink;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Persists the last settings pushed over the gateway to settings.yml in the data folder.
 */
public final class SettingsStore {

    private final File file;

    public SettingsStore(File dataFolder) {
        this.file = new File(dataFolder, "settings.yml");
    }

    /**
     * Returns null when the file is absent, blank, unreadable or not a JSON object. Callers must
     * treat null as "nothing stored".
     */
    public JsonObject load() {
        if (!file.exists()) return null;
        try {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            String json = y.getString("settings-json", "");
            if (json == null || json.isBlank()) return null;
            // getAsJsonObject throws for a top-level array or primitive. The catch turns that into
            // null.
            return JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Synchronized so two pushes cannot write the file at the same time. Errors are logged, so
     * save never throws.
     */
    public synchronized void save(JsonObject d) {
        if (d == null) return;
        try {
            YamlConfiguration y = new YamlConfiguration();
            y.options().setHeader(List.of(
                    "Written by PicoLink when the Discord panel saves settings. It is applied on startup.",
                    "Change the settings in the web panel; /picolink reload keeps them."));
            y.set("settings-json", d.toString());
            // Creates the data folder before the first write.
            file.getParentFile().mkdirs();
            y.save(file);
        } catch (Exception e) {
            Bukkit.getLogger().warning("PicoLink: cannot save settings.yml: " + e.getMessage());
        }
    }
}
