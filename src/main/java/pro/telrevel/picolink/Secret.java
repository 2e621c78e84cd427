/*
 * Holds the server id and token that link this server. They are loaded from secret.yml when the
 * object is created, rewritten by save and deleted by clear. configured() is true only when both
 * values are non-empty, and a missing file leaves both empty.
 */
package pro.telrevel.picolink;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Идентификатор сервера и токен связи. Хранятся в папке плагина в secret.yml.
 */
public final class Secret {
    private final File file;
    private String serverId = "";
    private String token = "";

    public Secret(File dataFolder) {
        this.file = new File(dataFolder, "secret.yml");
        if (file.exists()) {
            YamlConfiguration y = YamlConfiguration.loadConfiguration(file);
            this.serverId = y.getString("server-id", "");
            this.token = y.getString("token", "");
        }
    }

    public boolean configured() {
        return !serverId.isEmpty() && !token.isEmpty();
    }

    public String serverId() {
        return serverId;
    }

    /**
     * Package-private, so only classes in this package can read the token.
     */
    String token() {
        return token;
    }

    public synchronized void save(String id, String tok) throws Exception {
        YamlConfiguration y = new YamlConfiguration();
        y.options().setHeader(List.of(
                "PicoLink secret - DO NOT SHARE this file. Anyone with it can speak for this server in Discord.",
                "Delete it (or run /picolink disconnect) and run /picolink setup again to get a new one."));
        y.set("server-id", id);
        y.set("token", tok);
        file.getParentFile().mkdirs();
        // If writing fails, save throws before the fields change, so the previous values stay in
        // memory.
        y.save(file);
        //Доступ к файлу только для владельца, где файловая система это поддерживает.
        try {
            // On file systems without POSIX permissions the call throws and the file keeps its
            // default permissions.
            Files.setPosixFilePermissions(file.toPath(),
                    PosixFilePermissions.fromString("rw-------"));
        } catch (Exception ignored) {
        }
        this.serverId = id;
        this.token = tok;
    }

    public synchronized void clear() {
        this.serverId = "";
        this.token = "";
        // The fields are emptied even if the delete fails, so configured() turns false for the
        // rest of this run.
        file.delete();
    }
}
