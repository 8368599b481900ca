/*
 * Tests the Minecraft side without a bot: start(null) leaves the plug-in to write its default
 * config with the token placeholder. database() opens a second SQLite connection to the plug-in's
 * data.db, so tests can seed pending codes and read links directly.
 */
package de.miririx.mysimplediscordwhitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.junit.jupiter.api.Test;

/** Jobs 1, 7, 13 and 14 without Discord (the shipped token placeholder). */
class MinecraftJobsTest extends StandInServerTest {

    /**
     * A new connection beside the plug-in's own. Each caller closes it in try-with-resources.
     */
    private Connection database() throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + dataFolder().resolve("data.db"));
    }

    @Test
    void startWritesConfigLanguageFileAndTablesAndRunsWithoutDiscord() throws Exception {
        start(null);
        await("Kein Discord-Bot-Token in config.yml gesetzt");
        assertTrue(Files.readString(dataFolder().resolve("config.yml")).contains("PUT-YOUR-BOT-TOKEN-HERE"));
        assertTrue(Files.exists(dataFolder().resolve("lang/de.yml")));
        try (Connection connection = database(); Statement statement = connection.createStatement();
             ResultSet tables = statement.executeQuery("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name")) {
            // In name order, the first two tables must be pending_codes and then player_links.
            assertTrue(tables.next());
            assertEquals("pending_codes", tables.getString(1));
            assertTrue(tables.next());
            assertEquals("player_links", tables.getString(1));
        }
    }

    @Test
    void startKeepsAnExistingConfigAndUsesItsLanguage() throws Exception {
        start("language: en\n");
        // The file must stay byte for byte as written, so the plug-in must not add defaults to an
        // existing config.
        assertEquals("language: en\n", Files.readString(dataFolder().resolve("config.yml")));
        assertTrue(Files.exists(dataFolder().resolve("lang/en.yml")));
        // Typed at the console, so the English players-only text shows that language: en took
        // effect.
        run("linkcode");
        await("Only players can use this command.");
    }

    @Test
    void linkCodeLinksAndWhitelistsOnceAndRefusesUnknownAndExpiredCodes() throws Exception {
        start(null);
        try (Connection connection = database(); Statement statement = connection.createStatement()) {
            long now = System.currentTimeMillis();
            // Both codes belong to bob. GOOD23 expires one minute from now and OLD234 expired one
            // second ago.
            statement.executeUpdate("INSERT INTO pending_codes VALUES ('GOOD23', '" + BOB + "', " + (now + 60_000) + ")");
            statement.executeUpdate("INSERT INTO pending_codes VALUES ('OLD234', '" + BOB + "', " + (now - 1_000) + ")");
        }
        run("join Steve");
        // The expired code is refused and removed, so the second try gets Unknown code.
        run("as Steve linkcode OLD234");
        await("[to Steve] §cDieser Code ist abgelaufen.");
        run("as Steve linkcode OLD234");
        await("[to Steve] §cUnbekannter Code.");
        // The lower-case form still redeems GOOD23, so codes match regardless of case.
        run("as Steve linkcode good23");
        await("[to Steve] §aDein Account ist jetzt mit Discord verknüpft und auf der Whitelist.");
        OfflinePlayer steve = Bukkit.getOfflinePlayer("Steve");
        assertTrue(steve.isWhitelisted());
        try (Connection connection = database(); Statement statement = connection.createStatement();
             ResultSet link = statement.executeQuery("SELECT * FROM player_links")) {
            assertTrue(link.next());
            assertEquals(steve.getUniqueId().toString(), link.getString("minecraft_uuid"));
            assertEquals(BOB, link.getString("discord_id"));
        }

        // A redeemed code is used up and cannot link a second time.
        run("as Steve linkcode GOOD23");
        await("[to Steve] §cUnbekannter Code.");
        run("as Steve linkcode");
        await("[to Steve] §eVerwendung: /linkcode <code>");
        run("linkcode GOOD23");
        await("Dieser Befehl kann nur von Spielern genutzt werden.");
    }

    @Test
    void reloadReadsConfigAndLanguageAgainAndOtherArgumentsGiveTheUsage() throws Exception {
        start(null);
        run("mysdwhitelist");
        await("§eVerwendung: /mysdwhitelist reload");
        // config.yml is rewritten by hand to English. Reload must pick this up, and the extra
        // argument then gets the English usage.
        Files.writeString(dataFolder().resolve("config.yml"), "language: en\n");
        run("mysdwhitelist reload");
        await("§aConfiguration and language file reloaded.");
        run("mysdwhitelist reload now");
        await("§eUsage: /mysdwhitelist reload");
    }

    @Test
    void stopLogsTheBotOutBeforeTheServerEnds() throws Exception {
        startBot(DISCORD_CONFIG);
        run("stop");
        await("Disabling MySimpleDiscordWhitelist");
        // indexOf searches the whole output. The logout line must exist, must not be the first
        // line, and must come before Server stopped.
        int offline = server.output.indexOf("[Discord] the bot went offline");
        assertTrue(offline > 0);
        assertTrue(offline < server.output.indexOf("Server stopped"));
    }
}
