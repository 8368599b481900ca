// Stand-in for the Paper API (no registry we reach serves it): the static calls the plug-in makes.
package org.bukkit;

import java.util.Collection;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    /**
     * Each new stub Server overwrites this field, while Bukkit's setServer refuses to replace a
     * server once one is set.
     */
    static Server server;

    private Bukkit() {
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static OfflinePlayer getOfflinePlayer(String name) {
        return server.getOfflinePlayer(name);
    }

    public static OfflinePlayer getOfflinePlayer(UUID uuid) {
        return server.getOfflinePlayer(uuid);
    }

    public static Set<OfflinePlayer> getWhitelistedPlayers() {
        return server.getWhitelistedPlayers();
    }

    public static Player getPlayer(UUID uuid) {
        return server.getPlayer(uuid);
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }

    public static int getMaxPlayers() {
        return server.getMaxPlayers();
    }

    public static String getMotd() {
        return server.getMotd();
    }
}
