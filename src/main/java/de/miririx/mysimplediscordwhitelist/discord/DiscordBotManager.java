package de.miririx.mysimplediscordwhitelist.discord;

import de.miririx.mysimplediscordwhitelist.discord.listeners.SlashCommandListener;
import de.miririx.mysimplediscordwhitelist.util.Lang;
import de.miririx.mysimplediscordwhitelist.util.PluginSettings;
import de.miririx.mysimplediscordwhitelist.util.WhitelistService;

import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.OnlineStatus;
import net.dv8tion.jda.api.entities.Activity;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SubcommandData;
import net.dv8tion.jda.api.requests.GatewayIntent;
import net.dv8tion.jda.api.requests.RestConfig;
import net.dv8tion.jda.api.utils.SessionControllerAdapter;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Owns the JDA lifecycle: starts it, registers slash commands, exposes
 * presence updates and performs a clean shutdown.
 *
 * <p>The plugin runs without Discord if no token is configured - every method
 * here is a no-op when the bot is offline, so the plugin keeps working as a
 * pure Minecraft-side whitelist.</p>
 */
public final class DiscordBotManager implements RoleManager {

    private final JavaPlugin plugin;
    private final PluginSettings settings;
    private final Lang lang;
    private final WhitelistService whitelistService;

    /**
     * Null while offline: before start(), when no token is set, and after a failed login.
     * Volatile, as start() runs off the main thread and shutdown() on it.
     */
    private volatile JDA jda;

    /** Set by shutdown(), so that a start() still logging in logs the bot out again. */
    private volatile boolean stopped;

    public DiscordBotManager(final JavaPlugin plugin,
                             final PluginSettings settings,
                             final Lang lang,
                             final WhitelistService whitelistService) {
        this.plugin = plugin;
        this.settings = settings;
        this.lang = lang;
        this.whitelistService = whitelistService;
        // Registering here means the service's role calls already reach this object before
        // start(); they do nothing until jda is set.
        whitelistService.setRoleManager(this);
    }

    /** Builds the JDA connection and blocks until it is ready; call it off the main thread. */
    public void start() {
        // The shipped placeholder token counts as "not set", just like null or blank.
        if (settings.botToken() == null || settings.botToken().isBlank()
                || settings.botToken().equals("PUT-YOUR-BOT-TOKEN-HERE")) {
            plugin.getLogger().warning("Kein Discord-Bot-Token in config.yml gesetzt - der Discord-Teil bleibt deaktiviert.");
            return;
        }
        try {
            // GUILD_MEMBERS ist privilegiert und muss zusaetzlich aktiviert werden.
            jda = JDABuilder.createDefault(settings.botToken())
                    .enableIntents(GatewayIntent.GUILD_MEMBERS)
                    .setActivity(Activity.watching("dem Minecraft-Server"))
                    .setStatus(OnlineStatus.ONLINE)
                    .addEventListeners(new SlashCommandListener(plugin, settings, lang, whitelistService))
                    .setRestConfig(new RestConfig().setBaseUrl(
                            settings.apiUrl().isBlank() ? RestConfig.DEFAULT_BASE_URL : settings.apiUrl()))
                    .setSessionController(new SessionControllerAdapter() {
                        @Override
                        public String getGateway() {
                            return settings.gatewayUrl().isBlank() ? super.getGateway() : settings.gatewayUrl();
                        }
                    })
                    .build();
            if (stopped) {
                jda.shutdown();
                jda = null;
                return;
            }
            // The guild cache is only filled once ready, so registerCommands() must come after
            // this or getGuild() would find nothing.
            jda.awaitReady();
            registerCommands();
            plugin.getLogger().info("Discord-Bot ist verbunden als " + jda.getSelfUser().getAsTag());
        } catch (final InterruptedException exception) {
            // Restore the interrupt flag so the calling thread can still see the interruption.
            Thread.currentThread().interrupt();
            plugin.getLogger().log(Level.SEVERE, "Discord-Bot-Login wurde unterbrochen.", exception);
        } catch (final RuntimeException exception) {
            plugin.getLogger().log(Level.SEVERE,
                    "Discord-Bot-Token ist ungültig oder die Verbindung ist fehlgeschlagen - bitte config.yml prüfen.",
                    exception);
            // A failure after build() leaves a connected instance: log it out, then reset so that
            // isReady() is false and every other method stays a no-op.
            if (jda != null) {
                jda.shutdown();
            }
            jda = null;
        }
    }

    /**
     * updateCommands() replaces the guild's whole command set with this list, so any command left
     * out here is removed from the guild.
     */
    private void registerCommands() {
        final Guild guild = getGuild();
        if (guild == null) {
            plugin.getLogger().warning("Konnte den konfigurierten Discord-Server (guild-id) nicht finden - Slash-Commands wurden nicht registriert.");
            return;
        }
        // Die Commands werden nur fuer den konfigurierten Discord-Server registriert.
        guild.updateCommands()
                .addCommands(
                        Commands.slash("whitelist", "Whitelist verwalten")
                                .addSubcommands(
                                        new SubcommandData("add", "Spieler zur Whitelist hinzufügen")
                                                .addOption(OptionType.STRING, "minecraft-name", "Minecraft-Spielername", true)
                                                .addOption(OptionType.USER, "discord-user", "Zugehöriger Discord-Nutzer (optional)", false),
                                        new SubcommandData("remove", "Spieler von der Whitelist entfernen")
                                                .addOption(OptionType.STRING, "spieler", "Minecraft-Name oder Discord-Nutzer-ID", true),
                                        new SubcommandData("list", "Aktuelle Whitelist anzeigen")
                                ),
                        Commands.slash("link", "Verknüpfe deinen Minecraft-Account mit Discord"),
                        Commands.slash("unlink", "Hebt eine Discord<->Minecraft Verknüpfung auf")
                                .addOption(OptionType.STRING, "spieler", "Minecraft-Name oder Discord-Nutzer-ID", true),
                        Commands.slash("status", "Zeigt den aktuellen Serverstatus an")
                )
                .queue(
                        success -> plugin.getLogger().info("Discord Slash-Commands wurden registriert."),
                        failure -> plugin.getLogger().log(Level.SEVERE, "Konnte Slash-Commands nicht registrieren.", failure)
                );
    }

    /** @return the joined guild, or {@code null} if the bot is offline or the guild is missing. */
    public Guild getGuild() {
        if (jda == null) {
            return null;
        }
        return jda.getGuildById(settings.guildId());
    }

    public JDA getJda() {
        return jda;
    }

    public boolean isReady() {
        // Only means a JDA instance exists; it does not check that the guild or any role can be
        // found.
        return jda != null;
    }

    /**
     * Updates the bot's presence to <em>Watching &lt;text&gt;</em> with the given
     * player counts substituted into {@code presence-template}, if presence updates are enabled.
     */
    public void updatePresence(final int online, final int max) {
        if (jda == null || !settings.presenceEnabled()) {
            return;
        }
        // Example: template "%online%/%max% Spieler" with 3 and 20 becomes "Watching 3/20
        // Spieler".
        final String text = settings.presenceTemplate()
                .replace("%online%", String.valueOf(online))
                .replace("%max%", String.valueOf(max));
        jda.getPresence().setActivity(Activity.watching(text));
    }

    @Override
    public void grantWhitelistRole(final String discordId) {
        // Both role calls return at once; the role change happens asynchronously, and a failure is
        // only logged.
        withMember(discordId, (guild, member) -> guild
                .addRoleToMember(member, guild.getRoleById(settings.whitelistRoleId()))
                .reason("Zur Whitelist hinzugefügt")
                .queue(
                        success -> {
                        },
                        failure -> plugin.getLogger().warning(
                                "Konnte Whitelist-Rolle nicht an " + discordId + " vergeben: "
                                        + failure.getMessage())));
    }

    @Override
    public void revokeWhitelistRole(final String discordId) {
        withMember(discordId, (guild, member) -> guild
                .removeRoleFromMember(member, guild.getRoleById(settings.whitelistRoleId()))
                .reason("Von der Whitelist entfernt")
                .queue(
                        success -> {
                        },
                        failure -> plugin.getLogger().warning(
                                "Konnte Whitelist-Rolle nicht von " + discordId + " entfernen: "
                                        + failure.getMessage())));
    }

    private void withMember(final String discordId,
                            final BiConsumer<Guild, Member> action) {
        final Guild guild = getGuild();
        // Without a configured whitelist role nothing is done, and the member is never fetched.
        if (guild == null || settings.whitelistRoleId() == null || settings.whitelistRoleId().isBlank()) {
            return;
        }
        // Fetched from Discord rather than the cache; if the user is not in the guild, the failure
        // branch logs and no role is changed.
        guild.retrieveMemberById(discordId).queue(
                member -> action.accept(guild, member),
                failure -> plugin.getLogger().warning(
                        "Discord-Mitglied " + discordId + " nicht gefunden: " + failure.getMessage()));
    }

    /** Performs a graceful JDA shutdown. Safe to call when the bot is offline. */
    public void shutdown() {
        stopped = true;
        // A local copy: a failing start() may set the field to null meanwhile.
        final JDA jda = this.jda;
        if (jda == null) {
            return;
        }
        jda.shutdown();
        try {
            // This blocks for at most 10 seconds, then for up to 5 more after forcing, so
            // onDisable can wait about 15 seconds in total.
            if (!jda.awaitShutdown(Duration.ofSeconds(10))) {
                plugin.getLogger().warning("Discord-Bot hat sich nicht innerhalb von 10 Sekunden abgemeldet - erzwinge Shutdown.");
                jda.shutdownNow();
                jda.awaitShutdown(Duration.ofSeconds(5));
            }
        } catch (final InterruptedException exception) {
            // The interrupt flag is restored, and the remaining wait is skipped.
            Thread.currentThread().interrupt();
        }
    }

}
