package de.miririx.mysimplediscordwhitelist.discord;

/**
 * Vergibt/entzieht die Whitelist-Rolle des Discord-Mitglieds, das zu einem
 * Whitelist-Eintrag gehört. Indirektion, damit {@link de.miririx.mysimplediscordwhitelist.util.WhitelistService}
 * nicht am konkreten {@link DiscordBotManager} hängt und no-op ist, wenn kein Bot
 * verbunden ist.
 */
public interface RoleManager {

    /**
     * discordId is the user's snowflake as a string, as returned by ISnowflake.getId().
     */
    void grantWhitelistRole(String discordId);

    void revokeWhitelistRole(String discordId);
}
