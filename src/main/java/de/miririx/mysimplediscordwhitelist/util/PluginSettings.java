/*
 * Reads config.yml through the plugin into one field per setting, giving a fallback for every
 * missing key, and exposes each setting through a plain accessor. The constructor calls reload
 * once, and each later reload re-reads the file from disk. Accessors therefore return a snapshot
 * from the last reload, not the live file contents. saveStatusMessageId is the only write path: it
 * updates both the cached field and the stored configuration, then saves the file.
 */
package de.miririx.mysimplediscordwhitelist.util;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/** Lädt und hält alle Einstellungen aus der {@code config.yml}. */
public final class PluginSettings {

    private final JavaPlugin plugin;

    private String language;
    private String botToken;
    private String guildId;
    private String whitelistRoleId;
    private String adminRoleId;
    private String apiUrl;
    private String gatewayUrl;

    private boolean statusEmbedEnabled;
    private String statusChannelId;
    private String statusMessageId;
    private int statusUpdateIntervalSeconds;
    private String statusTitle;
    private String onlineColor;
    private String offlineColor;

    private boolean joinLeaveEnabled;
    private String joinLeaveChannelId;
    private String joinMessageTemplate;
    private String leaveMessageTemplate;

    private boolean presenceEnabled;
    private String presenceTemplate;

    private int linkCodeLength;
    private long linkCodeExpirySeconds;

    public PluginSettings(JavaPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // reloadConfig must come before getConfig; otherwise getConfig returns the previously
        // cached configuration and edits to the file would be missed.
        plugin.reloadConfig();
        FileConfiguration config = plugin.getConfig();

        language = config.getString("language", "de");
        // Empty-string defaults are returned as they are and nothing here validates them, so
        // callers see "" when a key is absent.
        botToken = config.getString("discord.bot-token", "");
        guildId = config.getString("discord.guild-id", "");
        whitelistRoleId = config.getString("discord.whitelist-role-id", "");
        adminRoleId = config.getString("discord.admin-role-id", "");
        // Empty means Discord itself.
        apiUrl = config.getString("discord.api-url", "");
        gatewayUrl = config.getString("discord.gateway-url", "");

        statusEmbedEnabled = config.getBoolean("status-embed.enabled", true);
        statusChannelId = config.getString("status-embed.channel-id", "");
        statusMessageId = config.getString("status-embed.message-id", "");
        // The interval is in seconds, defaulting to 60. There is no range check, so zero or
        // negative values from the file pass through unchanged.
        statusUpdateIntervalSeconds = config.getInt("status-embed.update-interval-seconds", 60);
        statusTitle = config.getString("status-embed.title", "Minecraft Server Status");
        // Colours stay hex strings such as "#43B581"; they are not parsed or validated here.
        onlineColor = config.getString("status-embed.online-color", "#43B581");
        offlineColor = config.getString("status-embed.offline-color", "#F04747");

        joinLeaveEnabled = config.getBoolean("join-leave.enabled", true);
        joinLeaveChannelId = config.getString("join-leave.channel-id", "");
        // Templates are stored raw with %player% still in them; nothing here substitutes it.
        joinMessageTemplate = config.getString("join-leave.join-message", "**%player%** ist beigetreten.");
        leaveMessageTemplate = config.getString("join-leave.leave-message", "**%player%** hat den Server verlassen.");

        presenceEnabled = config.getBoolean("presence.enabled", true);
        presenceTemplate = config.getString("presence.template", "%online%/%max% Spielern");

        // The code length defaults to 6 characters, and the expiry defaults to 300 seconds, i.e.
        // five minutes, held as a long.
        linkCodeLength = config.getInt("linking.code-length", 6);
        linkCodeExpirySeconds = config.getLong("linking.code-expiry-seconds", 300L);
    }

    /** Speichert die Nachricht-ID des Status-Embeds zurück in die config.yml. */
    public void saveStatusMessageId(String messageId) {
        // The cached field is updated as well, so statusMessageId() returns the new ID immediately
        // without a reload.
        this.statusMessageId = messageId;
        plugin.getConfig().set("status-embed.message-id", messageId);
        // saveConfig writes the whole in-memory configuration to config.yml. Changes made to the
        // file on disk since the last reload are overwritten.
        plugin.saveConfig();
    }

    public String botToken() { return botToken; }
    public String guildId() { return guildId; }
    public String whitelistRoleId() { return whitelistRoleId; }
    public String adminRoleId() { return adminRoleId; }
    public String apiUrl() { return apiUrl; }
    public String gatewayUrl() { return gatewayUrl; }
    public String language() { return language; }

    public boolean statusEmbedEnabled() { return statusEmbedEnabled; }
    public String statusChannelId() { return statusChannelId; }
    public String statusMessageId() { return statusMessageId; }
    public int statusUpdateIntervalSeconds() { return statusUpdateIntervalSeconds; }
    public String statusTitle() { return statusTitle; }
    public String onlineColor() { return onlineColor; }
    public String offlineColor() { return offlineColor; }

    public boolean joinLeaveEnabled() { return joinLeaveEnabled; }
    public String joinLeaveChannelId() { return joinLeaveChannelId; }
    public String joinMessageTemplate() { return joinMessageTemplate; }
    public String leaveMessageTemplate() { return leaveMessageTemplate; }

    public boolean presenceEnabled() { return presenceEnabled; }
    public String presenceTemplate() { return presenceTemplate; }

    public int linkCodeLength() { return linkCodeLength; }
    public long linkCodeExpirySeconds() { return linkCodeExpirySeconds; }
}
