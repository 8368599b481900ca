/*
 * Starts and stops the plugin. onEnable writes the default config, reads the settings and
 * language, connects the database and builds the repositories and the shared whitelist service. It
 * then wires that service into the Discord bot manager and the /linkcode command, and logs the bot
 * in on an async task. The repeating status embed is scheduled back on the main thread, and only
 * if the login left the bot ready. onDisable releases the bot and then the database.
 */
package de.miririx.mysimplediscordwhitelist;

import de.miririx.mysimplediscordwhitelist.discord.DiscordBotManager;
import de.miririx.mysimplediscordwhitelist.minecraft.commands.LinkCodeCommand;
import de.miririx.mysimplediscordwhitelist.minecraft.commands.ReloadCommand;
import de.miririx.mysimplediscordwhitelist.minecraft.listeners.PlayerConnectionListener;
import de.miririx.mysimplediscordwhitelist.status.StatusEmbedTask;
import de.miririx.mysimplediscordwhitelist.storage.Database;
import de.miririx.mysimplediscordwhitelist.storage.LinkRepository;
import de.miririx.mysimplediscordwhitelist.storage.PendingCodeRepository;
import de.miririx.mysimplediscordwhitelist.util.Lang;
import de.miririx.mysimplediscordwhitelist.util.PluginSettings;
import de.miririx.mysimplediscordwhitelist.util.WhitelistService;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Haupt-Einstiegspunkt von MySimpleDiscordWhitelist.
 *
 * Verdrahtet Datenzugriff, Discord-Bot und Minecraft-Seite. Die
 * Discord-Verbindung wird in {@code onEnable()} asynchron aufgebaut; das
 * Status-Embed wird danach auf dem Hauptthread gestartet.
 */
public final class MySimpleDiscordWhitelistPlugin extends JavaPlugin {

    /**
     * Kept so onDisable can close it. It stays null if onEnable stopped before the assignment.
     */
    private Database database;
    private DiscordBotManager discordBotManager;

    @Override
    public void onEnable() {
        // Bukkit writes the bundled config.yml only when none exists yet. This has to run before
        // PluginSettings reads the configuration.
        saveDefaultConfig();

        final PluginSettings settings = new PluginSettings(this);
        final Lang lang = new Lang(this, settings.language());

        // Datenbank
        this.database = new Database(this);
        // The connection is opened before both repositories are built on top of it.
        this.database.connect();
        final LinkRepository links = new LinkRepository(this.database, getLogger());
        final PendingCodeRepository pending = new PendingCodeRepository(this.database, getLogger());

        // Geteilte Whitelist-/Verknuepfungslogik
        final WhitelistService whitelistService = new WhitelistService(this, lang, links, pending);

        // Discord-Bot
        this.discordBotManager = new DiscordBotManager(this, settings, lang, whitelistService);

        // Minecraft-Seite
        getCommand("linkcode").setExecutor(new LinkCodeCommand(lang, whitelistService));
        getCommand("mysdwhitelist").setExecutor(new ReloadCommand(settings, lang));
        // The connection listener gets the bot manager rather than the whitelist service.
        getServer().getPluginManager().registerEvents(
                new PlayerConnectionListener(this, settings, this.discordBotManager), this);

        // Den Discord-Bot asynchron starten, damit der Verbindungsaufbau den
        // Hauptthread nicht blockiert; sobald JDA bereit ist, das Status-Embed
        // auf dem Hauptthread starten.
        Bukkit.getScheduler().runTaskAsynchronously(this, () -> {
            // start() blocks until JDA is ready or the login fails. isReady() stays false when no
            // token is set or the login failed, so the status embed is then never started.
            this.discordBotManager.start();
            if (this.discordBotManager.isReady()) {
                // The status task is created through the Bukkit scheduler from the main thread,
                // not from the async login thread.
                Bukkit.getScheduler().runTask(this, () ->
                        new StatusEmbedTask(this, settings, lang, this.discordBotManager)
                                .startRepeating());
            }
        });
    }

    @Override
    public void onDisable() {
        // Both null checks cover an onEnable that threw before these fields were assigned.
        // shutdown() also flags a login still in progress so it logs out again.
        if (discordBotManager != null) {
            discordBotManager.shutdown();
        }
        if (database != null) {
            database.close();
        }
    }
}
