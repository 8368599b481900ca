package de.miririx.mysimplediscordwhitelist.model;

/** Represents a link code that was generated in Discord but not consumed yet. */
public record PendingLinkCode(String code, String discordId, long expiresAtEpochMillis) {

    /**
     * Strictly greater than: a code is still valid at exactly expiresAtEpochMillis.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() > expiresAtEpochMillis;
    }
}
