/*
 * Routes Discord slash-command events by name to handlers for whitelist add/remove/list, link,
 * unlink and status. whitelist and unlink first check the caller with isAdmin and refuse with an
 * ephemeral reply. Slower handlers defer the reply, then edit the original message through the
 * interaction hook. The hook is edited once the whitelist service's future completes, or once a
 * main-thread Bukkit task has read server state. /link answers at once with a freshly generated
 * code shown only to the caller.
 */
package de.miririx.mysimplediscordwhitelist.discord.listeners;

import de.miririx.mysimplediscordwhitelist.model.WhitelistEntry;
import de.miririx.mysimplediscordwhitelist.util.Lang;
import de.miririx.mysimplediscordwhitelist.util.PluginSettings;
import de.miririx.mysimplediscordwhitelist.util.WhitelistService;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.dv8tion.jda.api.EmbedBuilder;
import net.dv8tion.jda.api.Permission;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Dispatches the plugin's slash commands. Handlers defer before any async
 * work and run Bukkit-API access for list and status on the main thread.
 */
public final class SlashCommandListener extends ListenerAdapter {

    private final JavaPlugin plugin;
    private final PluginSettings settings;
    private final Lang lang;
    private final WhitelistService whitelistService;

    public SlashCommandListener(final JavaPlugin plugin,
                                final PluginSettings settings,
                                final Lang lang,
                                final WhitelistService whitelistService) {
        this.plugin = plugin;
        this.settings = settings;
        this.lang = lang;
        this.whitelistService = whitelistService;
    }

    @Override
    public void onSlashCommandInteraction(final SlashCommandInteractionEvent event) {
        // The names match the commands the bot manager registers for the guild. Any other name
        // gets no reply at all.
        switch (event.getName()) {
            case "whitelist" -> this.handleWhitelist(event);
            case "link" -> this.handleLink(event);
            case "unlink" -> this.handleUnlink(event);
            case "status" -> this.handleStatus(event);
            default -> { /* unknown command - ignore */ }
        }
    }

    private void handleWhitelist(final SlashCommandInteractionEvent event) {
        // A null member, for example outside a guild, is never treated as admin.
        if (!this.isAdmin(event.getMember())) {
            event.reply(this.lang.get("common.admin-required")).setEphemeral(true).queue();
            return;
        }
        final String subcommand = event.getSubcommandName();
        // With no subcommand present, nothing is replied.
        if (subcommand == null) {
            return;
        }
        switch (subcommand) {
            case "add" -> {
                // The option is registered as required, so a value is expected here.
                final String mcName = event.getOption("minecraft-name", OptionMapping::getAsString);
                final OptionMapping discordUserOption = event.getOption("discord-user");
                // Empty when the optional discord-user option was not given; otherwise it holds
                // the chosen user's snowflake ID as a string.
                final Optional<String> discordId = Optional.ofNullable(discordUserOption)
                        .map(OptionMapping::getAsUser)
                        .map(ISnowflake::getId);
                // The interaction is acknowledged before the asynchronous service call. Discord
                // needs an answer within three seconds, and the result later replaces the deferred
                // message.
                event.deferReply().queue();
                this.whitelistService.addToWhitelist(mcName, discordId)
                        .thenAccept(result -> event.getHook().editOriginal(result.message()).queue());
            }
            case "remove" -> {
                // The value may be a Minecraft name or a Discord user ID. Telling them apart is
                // left to the service.
                final String target = event.getOption("spieler", OptionMapping::getAsString);
                event.deferReply().queue();
                this.whitelistService.removeFromWhitelist(target)
                        .thenAccept(result -> event.getHook().editOriginal(result.message()).queue());
            }
            case "list" -> {
                event.deferReply().queue();
                // The whitelist is read inside a main-thread task, and the deferred message is
                // edited from there.
                Bukkit.getScheduler().runTask(this.plugin, () -> {
                    final List<WhitelistEntry> entries = this.whitelistService.listWhitelist();
                    if (entries.isEmpty()) {
                        event.getHook().editOriginal(this.lang.get("whitelist.list.empty")).queue();
                        return;
                    }
                    // The header takes the entry count. With two entries, count is "2" and each
                    // line follows, such as "- Steve (<@123>)".
                    final StringBuilder builder = new StringBuilder(
                            this.lang.get("whitelist.list.header", "count", String.valueOf(entries.size())) + "\n");
                    for (final WhitelistEntry entry : entries) {
                        builder.append("- ").append(entry.minecraftName());
                        // <@id> is Discord's user mention syntax, so linked entries render as a
                        // clickable user.
                        entry.discordId().ifPresent(id -> builder.append(" (<@").append(id).append(">)"));
                        builder.append('\n');
                    }
                    event.getHook().editOriginal(builder.toString()).queue();
                });
            }
            default -> { /* unknown subcommand - ignore */ }
        }
    }

    private void handleLink(final SlashCommandInteractionEvent event) {
        final String discordId = event.getUser().getId();
        // No admin check applies here: any user can request a code for their own Discord ID.
        // Length and expiry come from the settings.
        final String code = this.whitelistService.generateLinkCode(
                discordId, this.settings.linkCodeLength(), this.settings.linkCodeExpirySeconds());
        // Integer division rounds down and the result is clamped to at least one minute. For
        // example, 300 s gives 5, 90 s gives 1, and 30 s gives 0, which becomes 1.
        final long minutes = Math.max(1L, this.settings.linkCodeExpirySeconds() / 60L);
        event.reply(this.lang.get("link.code-message", "code", code, "minutes", String.valueOf(minutes)))
                .setEphemeral(true)
                .queue();
    }

    private void handleUnlink(final SlashCommandInteractionEvent event) {
        if (!this.isAdmin(event.getMember())) {
            event.reply(this.lang.get("common.admin-required")).setEphemeral(true).queue();
            return;
        }
        final String target = event.getOption("spieler", OptionMapping::getAsString);
        event.deferReply().queue();
        this.whitelistService.unlink(target)
                .thenAccept(result -> event.getHook().editOriginal(result.message()).queue());
    }

    private void handleStatus(final SlashCommandInteractionEvent event) {
        event.deferReply().queue();
        // Online players, max players and MOTD are read on the main thread.
        Bukkit.getScheduler().runTask(this.plugin, () -> {
            final List<Player> online = new ArrayList<>(Bukkit.getOnlinePlayers());
            final int max = Bukkit.getMaxPlayers();
            // Names are joined with ", ", so Alex and Steve give "Alex, Steve". With nobody online
            // the result is "-".
            final String players = online.stream().map(Player::getName).reduce((a, b) -> a + ", " + b).orElse("-");
            // Farbcodes (§x) aus der MOTD entfernen.
            final String motd = Bukkit.getMotd().replaceAll("§.", "");
            // The configured title template gets online count, max, player list and the cleaned
            // MOTD substituted.
            final String title = this.settings.statusTitle()
                    .replace("%online%", String.valueOf(online.size()))
                    .replace("%max%", String.valueOf(max))
                    .replace("%players%", players)
                    .replace("%motd%", motd);
            // The configured color is read as hex after dropping "#". For example, "#55FF55"
            // parses to 0x55FF55.
            final EmbedBuilder embed = new EmbedBuilder()
                    .setTitle(title)
                    .setColor(new Color(Integer.parseInt(
                            this.settings.onlineColor().replace("#", ""), 16)))
                    .addField(this.lang.get("status.field-motd"), motd, false)
                    .addField(this.lang.get("status.field-status"), this.lang.get("status.value-online"), true)
                    .addField(this.lang.get("status.field-players"), online.size() + "/" + max, true);
            // The player-list field is added only when someone is online. Otherwise "-" appears
            // only where the title uses %players%.
            if (!online.isEmpty()) {
                embed.addField(this.lang.get("status.field-online-players"), players, false);
            }
            // Replaces the deferred placeholder with the embed.
            event.getHook().editOriginalEmbeds(embed.build()).queue();
        });
    }

    /**
     * When an admin role ID is configured, only membership in that role counts and Manage Server
     * is ignored. Without one, the Manage Server permission decides.
     */
    private boolean isAdmin(final Member member) {
        if (member == null) {
            return false;
        }
        final String adminRoleId = this.settings.adminRoleId();
        if (adminRoleId == null || adminRoleId.isBlank()) {
            return member.hasPermission(Permission.MANAGE_SERVER);
        }
        return member.getRoles().stream().anyMatch(role -> role.getId().equals(adminRoleId));
    }
}
