/*
 * Loads one language file from the plugin data folder, first copying the version bundled in the
 * jar there if the file is absent, and layers the bundled English file underneath as defaults.
 * Calling load again with another language replaces the loaded messages. get looks up a key and
 * fills in %name% placeholders.
 */
package de.miririx.mysimplediscordwhitelist.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Liest die Übersetzungen aus {@code lang/en.yml} bzw. {@code lang/de.yml} und ersetzt Platzhalter. */
public final class Lang {

    private final JavaPlugin plugin;
    private YamlConfiguration messages;

    public Lang(JavaPlugin plugin, String language) {
        this.plugin = plugin;
        load(language);
    }

    public void load(String language) {
        String resourcePath = "lang/" + language + ".yml";
        // The check is against the resource bundled in the jar, so an unknown language code falls
        // back to English rather than failing.
        if (plugin.getResource(resourcePath) == null) {
            plugin.getLogger().warning("Unbekannte Sprache '" + language + "' - falle auf Englisch zurück.");
            language = "en";
            resourcePath = "lang/en.yml";
        }

        File langFile = new File(plugin.getDataFolder(), resourcePath.replace('/', File.separatorChar));
        if (!langFile.exists()) {
            // Passing false means an existing file is never overwritten, so edits made to the copy
            // in the data folder survive restarts.
            plugin.saveResource(resourcePath, false);
        }

        messages = YamlConfiguration.loadConfiguration(langFile);

        // Defaults (eingebaut in der jar) verhindern fehlende Schlüssel, falls die Datei veraltet ist
        try (InputStream defaultsStream = plugin.getResource("lang/en.yml")) {
            if (defaultsStream != null) {
                messages.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaultsStream, StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Konnte Standard-Sprachdatei nicht laden.", e);
        }
    }

    /** Holt einen Text und ersetzt Platzhalter der Form %key% mit den angegebenen Werten. */
    public String get(String path, String... placeholders) {
        // A missing key returns the key itself, e.g. "link.success", instead of null.
        String message = messages.getString(path, path);
        // Placeholders are name/value pairs: get("whitelist.add.success", "player", "Steve")
        // replaces %player% with Steve. If the count is odd, the last name is ignored by the i + 1
        // < length check.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            message = message.replace("%" + placeholders[i] + "%", placeholders[i + 1]);
        }
        return message;
    }
}
