// Stand-in for the Paper API: the base of a plug-in, with its data folder, config.yml, jar
// resources, commands and logger.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {

    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private Server server;
    private JarFile jar;
    private String name;
    private File dataFolder;
    private FileConfiguration config;

    /** Called by the server's loader, with the jar and its plugin.yml, before onEnable. */
    public final void init(Server server, JarFile jar, Map<String, Object> description) {
        this.server = server;
        this.jar = jar;
        this.name = String.valueOf(description.get("name"));
        this.dataFolder = new File(server.getPluginsFolder(), name);
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.log(record.getLevel(), "[" + name + "] " + record.getMessage(), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        if (description.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((command, properties) -> commands.put(String.valueOf(command), new PluginCommand(
                    String.valueOf(command), properties instanceof Map<?, ?> map && map.get("usage") != null
                            ? String.valueOf(map.get("usage")) : "/" + command)));
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public String getName() {
        return name;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Server getServer() {
        return server;
    }

    /** Null for a command that plugin.yml doesn't declare. */
    public PluginCommand getCommand(String command) {
        // The name must match plugin.yml exactly, with no aliases; Bukkit's lookup first
        // lowercases the name and also tries the form prefixed with the plug-in's name.
        return commands.get(command);
    }

    /** A file of the plug-in's jar, or null. */
    public InputStream getResource(String path) {
        try {
            JarEntry entry = jar.getJarEntry(path);
            return entry == null ? null : jar.getInputStream(entry);
        } catch (IOException exception) {
            return null;
        }
    }

    /** Copies a file of the jar into the data folder; an existing one stays unless replace. */
    public void saveResource(String path, boolean replace) {
        // The path is used as given: backslashes are not turned into slashes and an empty path is
        // not rejected, both of which Bukkit's saveResource does first.
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            }
            if (target.exists() && !replace) {
                logger.warning("Could not save " + target.getName() + " to " + target + " because it already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + target.getName() + " to " + target, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) {
            saveResource("config.yml", false);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as its defaults. */
    public void reloadConfig() {
        config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        try (InputStream defaults = getResource("config.yml")) {
            if (defaults != null) {
                config.setDefaults(YamlConfiguration.loadConfiguration(
                        new InputStreamReader(defaults, StandardCharsets.UTF_8)));
            }
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not read the default config.yml", exception);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + new File(dataFolder, "config.yml"), exception);
        }
    }
}
