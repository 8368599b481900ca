/*
 * End-to-end tests of the Discord commands, role changes and login handling. Each test starts the
 * server with DISCORD_CONFIG and then types console lines. These lines make Discord users (alice,
 * bob, carol) run slash commands and make Minecraft players join or run /linkcode. Each test then
 * waits for the lines that the server and DiscordStandIn print.
 */
package de.miririx.mysimplediscordwhitelist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** Jobs 2 to 9 and 12, with the bot connected to the Discord stand-in. */
class DiscordJobsTest extends StandInServerTest {

    @Test
    void botLogsInAndRegistersItsCommands() throws Exception {
        // startBot has already waited for the registration line. These awaits check the exact list
        // of four commands and the bot name.
        startBot(DISCORD_CONFIG);
        await("[Discord] commands registered: /whitelist /link /unlink /status");
        await("Discord-Bot ist verbunden als MySDWhitelist");
    }

    @Test
    void refusedTokenIsLoggedAndTheServerRunsOn() throws Exception {
        // Only the token changes, so the login is refused. The join afterwards shows that the
        // failure leaves the server running.
        start(DISCORD_CONFIG.replace("standin-bot-token", "wrong-token"));
        await("Discord-Bot-Token ist ungültig oder die Verbindung ist fehlgeschlagen");
        run("join Steve");
        await("Steve joined the game");
    }

    @Test
    void unknownGuildIsLoggedAsWarning() throws Exception {
        // Unlike the next test, '42' is a well-formed id that matches no server, so the lookup
        // only logs a warning.
        start(DISCORD_CONFIG.replace("guild-id: '1100000000000000001'", "guild-id: '42'"));
        await("WARNING]: [MySimpleDiscordWhitelist] Konnte den konfigurierten Discord-Server (guild-id) nicht finden");
    }

    @Test
    void failureAfterLoginLogsTheBotOut() throws Exception {
        // A guild-id that is not a number gives the same failure message, and the bot must then
        // also be logged out.
        start(DISCORD_CONFIG.replace("guild-id: '1100000000000000001'", "guild-id: 'not-a-number'"));
        await("Discord-Bot-Token ist ungültig oder die Verbindung ist fehlgeschlagen");
        await("[Discord] the bot went offline");
    }

    @Test
    void whitelistAddLinksTheUserDropsTheirCodesAndGivesTheRole() throws Exception {
        startBot(DISCORD_CONFIG);
        // The code is fetched before the admin links Steve to bob. The later Unknown code reply
        // therefore shows that whitelist add drops bob's pending codes.
        String code = linkCode();
        run("discord alice /whitelist add minecraft-name:Steve discord-user:bob");
        await("edited: **Steve** wurde zur Whitelist hinzugefügt und mit <@" + BOB + "> verknüpft.");
        await("[Discord] role Whitelist given to bob");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        run("join Steve");
        run("as Steve linkcode " + code);
        await("[to Steve] §cUnbekannter Code.");
    }

    @Test
    void whitelistAddWithoutUserAndListShowTheLinks() throws Exception {
        startBot(DISCORD_CONFIG);
        run("discord alice /whitelist list");
        await("edited: Die Whitelist ist leer.");
        run("discord alice /whitelist add minecraft-name:Alex");
        await("edited: **Alex** wurde zur Whitelist hinzugefügt.");
        run("discord alice /whitelist add minecraft-name:Steve discord-user:bob");
        await("edited: **Steve**");
        // Re-adding Steve with another user replaces the link. The list shows Steve with a
        // different id, and the check below finds no list line with bob's.
        run("discord alice /whitelist add minecraft-name:Steve discord-user:carol");
        await("edited: **Steve**");
        run("discord alice /whitelist list");
        await("edited: Whitelist (2 Spieler):");
        await("[Discord] - Alex");
        await("[Discord] - Steve (<@1100000000000000013>)");
        // This scans the whole output, not only the lines since the last run. Only list entries
        // contain "Steve (<@", so bob's old link must not appear in any of them.
        assertFalse(server.output.stream().anyMatch(line -> line.contains("Steve (<@" + BOB)));
    }

    @Test
    void whitelistRemoveKicksUnlinksAndTakesTheRoleThenFindsNothing() throws Exception {
        startBot(DISCORD_CONFIG);
        run("discord alice /whitelist add minecraft-name:Steve discord-user:bob");
        await("[Discord] role Whitelist given to bob");
        run("join Steve");
        // Removing by Discord id finds bob's linked player Steve. The later remove by name then
        // finds neither a whitelist entry nor a link.
        run("discord alice /whitelist remove spieler:" + BOB);
        await("Steve was kicked: Du wurdest von der Whitelist entfernt.");
        await("edited: **Steve** wurde von der Whitelist entfernt und vom Server gekickt.");
        await("[Discord] role Whitelist taken from bob");
        assertFalse(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        run("discord alice /whitelist remove spieler:Steve");
        await("edited: **Steve** steht weder auf der Whitelist noch ist er verknüpft.");
    }

    @Test
    void linkGivesAnEphemeralCodeThatLinksInMinecraft() throws Exception {
        startBot(DISCORD_CONFIG);
        String code = linkCode();
        // await returns the whole matched line, so its end can be checked for the five-minute
        // lifetime text after the code.
        assertTrue(await("reply to bob's /link (only bob sees it): Dein Code: **" + code).endsWith("Er gilt 5 Minuten."));
        run("join Steve");
        run("as Steve linkcode " + code);
        await("[to Steve] §aDein Account ist jetzt mit Discord verknüpft");
        await("[Discord] role Whitelist given to bob");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
    }

    @Test
    void unlinkTakesLinkAndRoleButKeepsTheWhitelist() throws Exception {
        startBot(DISCORD_CONFIG);
        run("discord alice /whitelist add minecraft-name:Steve discord-user:bob");
        await("[Discord] role Whitelist given to bob");
        // Unlinking by name keeps Steve whitelisted. The second unlink, by bob's id, finds nothing
        // because the link is already gone.
        run("discord alice /unlink spieler:Steve");
        await("edited: Die Verknüpfung von **Steve** wurde aufgehoben.");
        await("[Discord] role Whitelist taken from bob");
        assertTrue(Bukkit.getOfflinePlayer("Steve").isWhitelisted());
        run("discord alice /unlink spieler:" + BOB);
        await("edited: Keine Verknüpfung für **" + BOB + "** gefunden.");
    }

    @Test
    void statusAnswersWithTheFilledEmbed() throws Exception {
        // The title template gets all four placeholders filled: 1 online of 20, the MOTD without
        // its § colour code, and Steve.
        startBot(DISCORD_CONFIG.replace("status-embed:\n", "status-embed:\n  title: '%online%/%max% - %motd% - %players%'\n"));
        run("join Steve");
        run("discord carol /status");
        await("reply to carol's /status edited: ");
        await("  embed: 1/20 - A Minecraft Server - Steve (colour #43B581)");
        await("    MOTD: A Minecraft Server");
        await("    Status: Online");
        await("    Spieler: 1/20");
        await("    Online-Spieler: Steve");
    }

    @Test
    void onlyTheAdminRoleOrElseManageServerMayAdminister() throws Exception {
        startBot(DISCORD_CONFIG);
        // Under the default config bob is refused both admin commands, and each refusal is shown
        // only to him.
        run("discord bob /whitelist list");
        await("reply to bob's /whitelist (only bob sees it): Dafür brauchst du Admin-Rechte.");
        run("discord bob /unlink spieler:Steve");
        await("reply to bob's /unlink (only bob sees it): Dafür brauchst du Admin-Rechte.");

        // With admin-role-id empty, a second check applies: alice passes it and carol does not.
        writeConfig(DISCORD_CONFIG.replace("admin-role-id: '1100000000000000002'", "admin-role-id: ''"));
        run("mysdwhitelist reload");
        run("discord alice /whitelist list");
        await("reply to alice's /whitelist edited: Die Whitelist ist leer.");
        run("discord carol /whitelist list");
        await("(only carol sees it): Dafür brauchst du Admin-Rechte.");

        // Once a role is configured, it is the only check. Pointing it at the whitelist role shuts
        // out alice, who passed above.
        writeConfig(DISCORD_CONFIG.replace("admin-role-id: '1100000000000000002'", "admin-role-id: '1100000000000000003'"));
        run("mysdwhitelist reload");
        run("discord alice /whitelist list");
        await("reply to alice's /whitelist (only alice sees it): Dafür brauchst du Admin-Rechte.");
    }
}
