/*
 * Each run rebuilds a status embed from Bukkit's live player list, slot count and MOTD, plus
 * language texts. It then either edits the Discord message whose id is stored in settings or, if
 * there is none or the edit fails, posts a new message. startRepeating must be called once to
 * schedule run on the server thread. Each run stops early when the embed is disabled, the bot
 * isn't ready, or the guild or channel is missing. Discord calls are queued, so results arrive
 * later in callbacks.
 */
package de.miririx.mysimplediscordwhitelist.status;

import de.miririx.mysimplediscordwhitelist.discord.DiscordBotManager;
import de.miririx.mysimplediscordwhitelist.util.Lang;
import de.miririx.mysimplediscordwhitelist.util.PluginSettings;

import java.awt.Color;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Periodically updates a single Discord embed with the current online players,
 * server status and MOTD. The message id is saved in the settings so the embed is
 * edited in place instead of being re-posted every time.
 */
public final class StatusEmbedTask extends BukkitRunnable {

    private final JavaPlugin plugin;
    private final PluginSettings settings;
    private final Lang lang;
    private final DiscordBotManager discordBotManager;

    public StatusEmbedTask(JavaPlugin plugin, PluginSettings settings, Lang lang, DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.settings = settings;
        this.lang = lang;
        this.discordBotManager = discordBotManager;
    }

    public void startRepeating() {
        // Seconds become ticks at 20 per second, with a floor of 1 second: a setting of 30 gives
        // 600 ticks, and 0 or a negative value gives 20.
        long intervalTicks = Math.max(1, settings.statusUpdateIntervalSeconds()) * 20L;
        // The first run comes after 100 ticks, then one run per interval.
        runTaskTimer(plugin, 100L, intervalTicks);
    }

    @Override
    public void run() {
        if (!settings.statusEmbedEnabled() || !discordBotManager.isReady()) return;
        Guild guild = discordBotManager.getGuild();
        if (guild == null) return;
        TextChannel channel = guild.getTextChannelById(settings.statusChannelId());
        if (channel == null) {
            plugin.getLogger().warning("status-embed.channel-id zeigt auf keinen gültigen Textkanal.");
            return;
        }

        // Copied once so that the count, title and names all come from the same snapshot.
        List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
        int max = Bukkit.getMaxPlayers();

        EmbedBuilder embed = new EmbedBuilder()
                .setTitle(applyPlaceholders(settings.statusTitle(), online, max))
                // Hex color like "#2ecc71"; an invalid value throws NumberFormatException.
                .setColor(new Color(Integer.parseInt(settings.onlineColor().replace("#", ""), 16)))
                .addField(lang.get("status.field-motd"), stripColorCodes(Bukkit.getMotd()), false)
                .addField(lang.get("status.field-status"), lang.get("status.value-online"), true)
                .addField(lang.get("status.field-players"), online.size() + "/" + max, true)
                .setFooter(lang.get("status.footer"))
                .setTimestamp(Instant.now());
        // Names are listed one per line. The field is only added when at least one player is
        // online.
        if (!online.isEmpty()) {
            String names = online.stream().map(Player::getName).reduce((a, b) -> a + "\n" + b).orElse("");
            embed.addField(lang.get("status.field-online-players"), names, false);
        }

        String existingMessageId = settings.statusMessageId();
        // A null or blank id means no message is known yet, so a fresh one is posted and its id
        // recorded.
        if (existingMessageId == null || existingMessageId.isBlank()) {
            createNewMessage(channel, embed);
            return;
        }
        channel.editMessageEmbedsById(existingMessageId, embed.build()).queue(
                success -> { /* edited in place */ },
                failure -> createNewMessage(channel, embed)); // edit failed (e.g. message deleted) -> post a new one
    }

    private void createNewMessage(TextChannel channel, EmbedBuilder embed) {
        // On success the new id is saved, so later runs edit this message. On failure only a
        // warning is logged; the stored id is unchanged, so the next run takes the same path
        // again.
        channel.sendMessageEmbeds(embed.build()).queue(
                message -> settings.saveStatusMessageId(message.getId()),
                failure -> plugin.getLogger().log(Level.WARNING,
                        "Konnte Status-Embed nicht senden.", failure));
    }

    private String applyPlaceholders(String template, List<Player> online, int max) {
        // Names are joined with ", ", or "-" when nobody is online. For example, "%online%/%max%
        // online" with 2 players and 20 slots gives "2/20 online".
        String players = online.stream().map(Player::getName).reduce((a, b) -> a + ", " + b).orElse("-");
        return template
                .replace("%online%", String.valueOf(online.size()))
                .replace("%max%", String.valueOf(max))
                .replace("%players%", players)
                .replace("%motd%", stripColorCodes(Bukkit.getMotd()));
    }

    private static String stripColorCodes(String text) {
        // Removes each section sign together with the character after it, e.g. "§aHello §lWorld"
        // becomes "Hello World". A null MOTD gives an empty string.
        return text == null ? "" : text.replaceAll("§.", "");
    }
}
