/*
 * Loads the English and the chosen language files from the jar once. raw() then resolves each key
 * through the chosen language, then English, and finally returns the key itself. send() renders
 * that text as MiniMessage for a player or the console, and plain() strips the tags and fills in
 * placeholders for text bound for Discord.
 */
package pro.telrevel.picolink;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

/** Messages from the jar's lang/<language>.yml, with English for what a language lacks. */
public final class Lang {

    private final YamlConfiguration english;
    private final YamlConfiguration messages;

    public Lang(Plugin plugin, String language) {
        english = load(plugin, "en");
        // An unknown language falls back to English as a whole.
        YamlConfiguration chosen = load(plugin, language);
        // If both loads fail, messages and english are both null, and raw() returns the keys
        // themselves.
        messages = chosen != null ? chosen : english;
    }

    private static YamlConfiguration load(Plugin plugin, String language) {
        InputStream in = plugin.getResource("lang/" + language + ".yml");
        // A missing resource and a read failure both give null.
        if (in == null) return null;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return YamlConfiguration.loadConfiguration(r);
        } catch (Exception e) {
            return null;
        }
    }

    /** The text unparsed; a key missing everywhere reads as the key itself. */
    public String raw(String key) {
        String s = messages == null ? null : messages.getString(key);
        if (s == null && english != null) s = english.getString(key);
        return s == null ? key : s;
    }

    public void send(CommandSender to, String key, TagResolver... r) {
        to.sendMessage(MiniMessage.miniMessage().deserialize(raw(key), r));
    }

    /** Text for Discord: tags removed first, then each {k} replaced by its value. */
    public String plain(String key, String... kv) {
        // Stripping before substituting means that angle brackets inside a value, such as a player
        // name, stay as they are.
        String t = MiniMessage.miniMessage().stripTags(raw(key));
        // Arguments come as key and value pairs, so plain(k, "player", "Alex") turns
        // "<b>{player}</b> joined" into "Alex joined"; a trailing key without a value is ignored.
        for (int i = 0; i + 1 < kv.length; i += 2) t = t.replace("{" + kv[i] + "}", kv[i + 1]);
        return t;
    }
}
