/*
 * On each join and quit, fills the configured join or leave template with the player's name, posts
 * it as an embed to a configured Discord text channel, and pushes the online and maximum player
 * counts to the bot's presence. Both handlers run at MONITOR priority, after other listeners, and
 * only read the event. Posting is skipped silently when announcements are off, the bot isn't
 * ready, or the guild or channel can't be found. The presence update happens in every case.
 */
package de.miririx.mysimplediscordwhitelist.minecraft.listeners;

import de.miririx.mysimplediscordwhitelist.discord.DiscordBotManager;
import de.miririx.mysimplediscordwhitelist.util.PluginSettings;

import java.awt.Color;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.channel.concrete.TextChannel;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Updates the Discord presence count on join/leave and optionally announces
 * connections in a dedicated Discord channel.
 */
public final class PlayerConnectionListener implements Listener {

    private final JavaPlugin plugin;
    private final PluginSettings settings;
    private final DiscordBotManager discordBotManager;

    public PlayerConnectionListener(JavaPlugin plugin, PluginSettings settings, DiscordBotManager discordBotManager) {
        this.plugin = plugin;
        this.settings = settings;
        this.discordBotManager = discordBotManager;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // "%player%" becomes the player's name, e.g. "%player% joined" gives "Steve joined". The
        // int is an RGB value used as the embed colour.
        announce(settings.joinMessageTemplate().replace("%player%", event.getPlayer().getName()), 0x43B581);
        refreshPresence();
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        announce(settings.leaveMessageTemplate().replace("%player%", event.getPlayer().getName()), 0xF04747);
        // onlinePlayers still includes the quitting player at this point.
        Bukkit.getScheduler().runTask(plugin, this::refreshPresence);
    }

    private void refreshPresence() {
        // Both counts are read when this runs, which is why onQuit schedules it for a later tick
        // instead of calling it directly.
        discordBotManager.updatePresence(Bukkit.getOnlinePlayers().size(), Bukkit.getMaxPlayers());
    }

    private void announce(String message, int color) {
        // These checks run in order, so getGuild is only asked once the bot reports ready. The
        // channel id is looked up afresh on every call, so a changed setting applies after a
        // reload.
        if (!settings.joinLeaveEnabled() || !discordBotManager.isReady()) return;
        Guild guild = discordBotManager.getGuild();
        if (guild == null) return;
        TextChannel channel = guild.getTextChannelById(settings.joinLeaveChannelId());
        if (channel == null) return;
        channel.sendMessageEmbeds(new EmbedBuilder()
                .setDescription(message)
                .setColor(new Color(color))
                .build()).queue();
    }
}
