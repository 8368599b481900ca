package de.miririx.mysimplediscordwhitelist.model;

import java.util.UUID;

/** Represents a completed link between a Discord account and a Minecraft account. */
public record PlayerLink(
        UUID minecraftUuid,
        String minecraftName,
        String discordId,
        long linkedAtEpochMillis
) {
}
