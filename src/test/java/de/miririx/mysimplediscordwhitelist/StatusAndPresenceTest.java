/*
 * Tests the status embed, the join and quit posts and the bot presence, checking the channel lines
 * and presence lines that the DiscordStandIn prints.
 */
package de.miririx.mysimplediscordwhitelist;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Jobs 10 and 11: the status embed, the join and leave posts and the presence. */
class StatusAndPresenceTest extends StandInServerTest {

    /**
     * Returns the whole config.yml. Callers look in it for the message-id the plug-in stores.
     */
    private String storedMessageId() throws Exception {
        return Files.readString(dataFolder().resolve("config.yml"));
    }

    @Test
    void statusEmbedIsPostedStoredEditedAndPostedAgainWhenDeleted() throws Exception {
        // A one-second update interval lets the edits after join and quit show up within await's
        // 20-second limit.
        startBot(DISCORD_CONFIG.replace("status-embed:\n", "status-embed:\n  update-interval-seconds: 1\n"));
        String first = await(Pattern.compile("#status: new message (\\d+)")).group(1);
        await("    Spieler: 0/20");
        run("join Steve");
        await("#status: message " + first + " edited");
        await("    Online-Spieler: Steve");
        assertTrue(storedMessageId().contains("message-id: '" + first + "'"));

        // Deleting the stored message makes the plug-in post a new one and store the new id in its
        // place.
        run("discord delete " + first);
        String second = await(Pattern.compile("#status: new message (\\d+)")).group(1);
        assertNotEquals(first, second);
        run("quit Steve");
        await("#status: message " + second + " edited");
        assertTrue(storedMessageId().contains("message-id: '" + second + "'"));
    }

    @Test
    void joinAndQuitArePostedAndThePresenceCarriesTheCount() throws Exception {
        startBot(DISCORD_CONFIG);
        run("join Steve");
        await("#join-leave: new message");
        await("  embed: **Steve** ist beigetreten. (colour #43B581)");
        // The presence shows online over max players and is updated on join and again on quit.
        await("[Discord] presence: online, Watching 1/20 Spielern");
        run("quit Steve");
        await("  embed: **Steve** hat den Server verlassen. (colour #F04747)");
        await("[Discord] presence: online, Watching 0/20 Spielern");
    }
}
