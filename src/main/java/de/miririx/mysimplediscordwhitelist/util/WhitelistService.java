package de.miririx.mysimplediscordwhitelist.util;

import de.miririx.mysimplediscordwhitelist.discord.RoleManager;
import de.miririx.mysimplediscordwhitelist.model.PendingLinkCode;
import de.miririx.mysimplediscordwhitelist.model.PlayerLink;
import de.miririx.mysimplediscordwhitelist.model.WhitelistEntry;
import de.miririx.mysimplediscordwhitelist.storage.LinkRepository;
import de.miririx.mysimplediscordwhitelist.storage.PendingCodeRepository;

import java.security.SecureRandom;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Zentrale Geschäftslogik für Whitelist, Verknüpfung ("linking") und Rollenverwaltung.
 * Die asynchronen Methoden führen den eigentlichen Bukkit-Zugriff mit
 * {@link #runOnMainThread} auf dem Server-Haupt-Thread aus.
 */
public final class WhitelistService {

    // Zeichen ohne leicht verwechselbare Zeichen (kein I, O, 0, 1)
    private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final JavaPlugin plugin;
    private final Lang lang;
    private final LinkRepository linkRepository;
    private final PendingCodeRepository pendingCodeRepository;
    private final SecureRandom random = new SecureRandom();

    // Wird nachträglich gesetzt und kann null sein
    private RoleManager roleManager;

    public WhitelistService(JavaPlugin plugin, Lang lang, LinkRepository linkRepository, PendingCodeRepository pendingCodeRepository) {
        this.plugin = plugin;
        this.lang = lang;
        this.linkRepository = linkRepository;
        this.pendingCodeRepository = pendingCodeRepository;
    }

    public void setRoleManager(RoleManager roleManager) {
        this.roleManager = roleManager;
    }

    // ================= Whitelist =================

    /** Whitelistet einen Spieler (optional mit Discord-Verknüpfung). */
    public CompletableFuture<ActionResult> addToWhitelist(String mcName, Optional<String> discordId) {
        // The name lookup runs on the common pool. Everything that touches Bukkit state then
        // continues on the main thread through runOnMainThread.
        return CompletableFuture
                .supplyAsync(() -> Bukkit.getOfflinePlayer(mcName)) // blockierenden Mojang-Lookup außerhalb des Main-Threads
                .thenComposeAsync(offlinePlayer -> runOnMainThread(() -> {
                    offlinePlayer.setWhitelisted(true);

                    discordId.ifPresent(id -> {
                        // The link uses the UUID from the lookup but stores the name as typed. Old
                        // pending codes for this Discord ID are removed so they cannot link it a
                        // second time.
                        linkRepository.upsert(new PlayerLink(offlinePlayer.getUniqueId(), mcName, id, System.currentTimeMillis()));
                        pendingCodeRepository.deleteByDiscordId(id);
                        if (roleManager != null) {
                            roleManager.grantWhitelistRole(id);
                        }
                    });

                    // getName can be null for players who have never joined, so the typed name is
                    // used instead.
                    String name = offlinePlayer.getName() != null ? offlinePlayer.getName() : mcName;
                    String message = discordId
                            .map(id -> lang.get("whitelist.add.success-linked", "player", name, "discord_id", id))
                            .orElseGet(() -> lang.get("whitelist.add.success", "player", name));
                    return ActionResult.ok(message);
                }));
    }

    /**
     * Entfernt einen Spieler von der Whitelist. {@code identifier} kann ein
     * Minecraft-Name oder eine Discord-ID sein. Ist der Spieler online, wird er
     * vom Server gekickt; bei einer Verknüpfung wird diese aufgehoben und die Rolle entzogen.
     */
    public CompletableFuture<ActionResult> removeFromWhitelist(String identifier) {
        // Verknüpfung synchron über das Repository ermitteln
        Optional<PlayerLink> link = linkRepository.findByMinecraftName(identifier)
                .or(() -> linkRepository.findByDiscordId(identifier));

        // When a link exists, the lookup goes by the stored UUID rather than by name.
        return CompletableFuture
                .supplyAsync(() -> link
                        .map(l -> Bukkit.getOfflinePlayer(l.minecraftUuid()))
                        .orElseGet(() -> Bukkit.getOfflinePlayer(identifier)))
                .thenComposeAsync(offlinePlayer -> runOnMainThread(() -> {
                    // This fails only if the player is neither whitelisted nor linked. A linked
                    // but unwhitelisted player still gets unlinked.
                    if (!offlinePlayer.isWhitelisted() && link.isEmpty()) {
                        return ActionResult.fail(lang.get("whitelist.remove.not-found", "player", identifier));
                    }

                    offlinePlayer.setWhitelisted(false);

                    // Verknüpfung aufheben + Rolle entziehen
                    link.ifPresent(l -> {
                        // The link is deleted by UUID, whichever identifier matched it.
                        linkRepository.deleteByMinecraftUuid(l.minecraftUuid());
                        if (roleManager != null) {
                            roleManager.revokeWhitelistRole(l.discordId());
                        }
                    });

                    String name = link.map(PlayerLink::minecraftName)
                            .orElseGet(() -> offlinePlayer.getName() != null ? offlinePlayer.getName() : identifier);

                    // Falls der Spieler gerade online ist, vom Server kicken
                    Player online = Bukkit.getPlayer(offlinePlayer.getUniqueId());
                    // Only the player's UUID is used here, so a name change since linking does not
                    // matter.
                    if (online != null) {
                        online.kick(Component.text(
                                lang.get("link.kick-message"),
                                NamedTextColor.RED));
                    }

                    String key = online != null ? "whitelist.remove.success-kicked" : "whitelist.remove.success";
                    return ActionResult.ok(lang.get(key, "player", name));
                }));
    }

    /** Liste aller aktuell whitelisteten Spieler. Darf vom Main-Thread aufgerufen werden. */
    public List<WhitelistEntry> listWhitelist() {
        // Each entry does its own repository lookup for the Discord ID, on the calling thread.
        return Bukkit.getWhitelistedPlayers().stream()
                .map(player -> new WhitelistEntry(
                        player.getUniqueId(),
                        player.getName() != null ? player.getName() : player.getUniqueId().toString(),
                        linkRepository.findByMinecraftUuid(player.getUniqueId()).map(PlayerLink::discordId)))
                .collect(Collectors.toList());
    }

    // ================= Discord-Link-Codes =================

    /** Erzeugt einen neuen Verknüpfungscode für eine Discord-ID (ersetzt ältere Codes). */
    public String generateLinkCode(String discordId, int codeLength, long expirySeconds) {
        // Earlier codes are deleted first, so this method leaves at most one pending code per
        // Discord ID.
        pendingCodeRepository.deleteByDiscordId(discordId);

        StringBuilder code = new StringBuilder(codeLength);
        for (int i = 0; i < codeLength; i++) {
            // The alphabet has 32 symbols. Six characters give 32^6 = 1,073,741,824 possible
            // codes.
            code.append(CODE_ALPHABET.charAt(random.nextInt(CODE_ALPHABET.length())));
        }

        // With expirySeconds 300, expiresAt is now + 300,000 ms.
        long expiresAt = System.currentTimeMillis() + expirySeconds * 1000L;
        pendingCodeRepository.save(new PendingLinkCode(code.toString(), discordId, expiresAt));
        return code.toString();
    }

    /** Löst einen Verknüpfungscode ein: verknüpft und whitelistet den Spieler, entfernt den Code. */
    public ActionResult redeemLinkCode(String rawCode, UUID minecraftUuid, String minecraftName) {
        // Codes are generated in upper case, so typed input is upper-cased before the lookup.
        Optional<PendingLinkCode> pending = pendingCodeRepository.findByCode(rawCode.toUpperCase());
        // Expired codes are purged after the lookup, so an expired code still gets its own text
        // from the isExpired check below.
        pendingCodeRepository.deleteExpired();
        if (pending.isEmpty()) {
            return ActionResult.fail(lang.get("link.invalid-code"));
        }

        PendingLinkCode code = pending.get();
        if (code.isExpired()) {
            pendingCodeRepository.delete(code.code());
            return ActionResult.fail(lang.get("link.expired-code"));
        }

        linkRepository.upsert(new PlayerLink(minecraftUuid, minecraftName, code.discordId(), System.currentTimeMillis()));
        // The code is deleted once the link is saved, so each code works only once.
        pendingCodeRepository.delete(code.code());

        // Spieler direkt auf der Whitelist eintragen
        OfflinePlayer offline = Bukkit.getOfflinePlayer(minecraftUuid);
        if (!offline.isWhitelisted()) {
            offline.setWhitelisted(true);
        }

        if (roleManager != null) {
            roleManager.grantWhitelistRole(code.discordId());
        }

        return ActionResult.ok(lang.get("link.success"));
    }

    // ================= Entlinken / Abfragen =================

    /** Hebt die Verknüpfung auf. {@code discordIdOrMcName} kann Discord-ID oder Minecraft-Name sein. */
    public CompletableFuture<ActionResult> unlink(String discordIdOrMcName) {
        // The Discord ID is tried before the name, which is the reverse of removeFromWhitelist.
        // Unlinking leaves the whitelist untouched.
        Optional<PlayerLink> link = linkRepository.findByDiscordId(discordIdOrMcName)
                .or(() -> linkRepository.findByMinecraftName(discordIdOrMcName));

        if (link.isEmpty()) {
            // If nothing is linked, the method returns at once without a main-thread round trip.
            return CompletableFuture.completedFuture(
                    ActionResult.fail(lang.get("unlink.not-found", "target", discordIdOrMcName)));
        }

        PlayerLink found = link.get();
        return runOnMainThread(() -> {
            linkRepository.deleteByMinecraftUuid(found.minecraftUuid());
            if (roleManager != null) {
                roleManager.revokeWhitelistRole(found.discordId());
            }
            return ActionResult.ok(lang.get("unlink.success", "player", found.minecraftName()));
        });
    }

    public Optional<PlayerLink> findLinkByDiscordId(String discordId) {
        return linkRepository.findByDiscordId(discordId);
    }

    public Optional<PlayerLink> findLinkByMinecraftUuid(UUID uuid) {
        return linkRepository.findByMinecraftUuid(uuid);
    }

    // ================= Hilfsmethoden =================

    /** Führt eine Aufgabe auf dem Server-Haupt-Thread aus und liefert ein Future zurück. */
    private <T> CompletableFuture<T> runOnMainThread(Supplier<T> task) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // The task runs on a later tick, so the future is never complete when this method returns.
        Bukkit.getScheduler().runTask(plugin, () -> {
            try {
                future.complete(task.get());
            } catch (Throwable t) {
                // Without this, an exception in the task would leave the future pending forever.
                future.completeExceptionally(t);
            }
        });
        return future;
    }
}
