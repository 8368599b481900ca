package de.miririx.mysimplediscordwhitelist.model;

import java.util.Optional;
import java.util.UUID;

/** One whitelist entry, optionally paired with a linked Discord id. */
public record WhitelistEntry(
        UUID minecraftUuid,
        String minecraftName,
        Optional<String> discordId
) {
}
