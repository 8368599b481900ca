/*
 * Base for the tests. start creates a DiscordStandIn, writes config.yml with its URLs filled in
 * when a config is given, and loads the jar named by the plugin.jar system property into a new
 * Server in a JUnit temp folder. run types a console line and moves mark to the current end of the
 * output, and await then polls only the lines printed after mark. stopServer stops the server
 * after each test unless the test already did.
 */
package de.miririx.mysimplediscordwhitelist;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.DiscordStandIn;

/** Runs the built plug-in jar in the stand-in server, connected to the Discord stand-in. */
abstract class StandInServerTest {

    /**
     * writeConfig replaces %api% and %gateway% with the DiscordStandIn URLs, which are only known
     * once start has created it.
     */
    static final String DISCORD_CONFIG = """
            discord:
              bot-token: standin-bot-token
              guild-id: '1100000000000000001'
              whitelist-role-id: '1100000000000000003'
              admin-role-id: '1100000000000000002'
              api-url: %api%
              gateway-url: %gateway%
            status-embed:
              channel-id: '1100000000000000005'
            join-leave:
              channel-id: '1100000000000000006'
            """;
    static final String BOB = "1100000000000000012";

    @TempDir
    Path folder;
    Server server;
    private DiscordStandIn discord;
    private int mark;

    Path dataFolder() {
        return folder.resolve("plugins/MySimpleDiscordWhitelist");
    }

    /** Writes config.yml first when config is not null. */
    void start(String config) throws Exception {
        // Created before writeConfig, because writeConfig reads its URLs.
        discord = new DiscordStandIn(0, 0, null);
        if (config != null) {
            writeConfig(config);
        }
        server = new Server(folder.toFile(), discord);
        // Lines printed by the DiscordStandIn go into the same output list that await scans.
        discord.setOutput(server::print);
        server.load(new File(System.getProperty("plugin.jar")));
    }

    /** Starts with the bot connected and its commands registered. */
    void startBot(String config) throws Exception {
        start(config);
        await("Slash-Commands wurden registriert");
    }

    void writeConfig(String config) throws Exception {
        Files.createDirectories(dataFolder());
        Files.writeString(dataFolder().resolve("config.yml"), config.replace("%api%", discord.apiUrl())
                .replace("%gateway%", discord.gatewayUrl()), StandardCharsets.UTF_8);
    }

    /** Types a console line; await looks at what is printed from here on. */
    void run(String line) {
        mark = server.output.size();
        server.console(line);
    }

    /** The first line since the last run that contains text. */
    String await(String text) {
        // The text is quoted, so characters such as ( or * in expected messages match literally.
        return await(Pattern.compile(".*" + Pattern.quote(text) + ".*")).group();
    }

    Matcher await(Pattern pattern) {
        // Polls every 50 ms for up to 20 seconds, rescanning from mark each time. On timeout the
        // test fails and shows the pattern and all output.
        long deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            for (String line : server.output.subList(mark, server.output.size())) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    return matcher;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        return fail("not printed: " + pattern + "\n" + String.join("\n", server.output));
    }

    /** A /link code that bob gets in Discord. */
    String linkCode() {
        run("discord bob /link");
        // The code is the upper-case letters and digits after the first /linkcode printed since
        // the /link.
        return await(Pattern.compile("/linkcode ([A-Z0-9]+)")).group(1);
    }

    @AfterEach
    void stopServer() {
        // A test that already typed stop has printed Server stopped, so stopping again is skipped.
        if (server != null && !server.output.contains("Server stopped")) {
            server.stop();
        }
    }
}
