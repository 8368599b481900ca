// Stand-in for the Paper API: a player known to the server by UUID, online or not.
package org.bukkit;

import java.util.UUID;

public class OfflinePlayer {

    protected final Server server;
    private final UUID uuid;
    private final String name;

    public OfflinePlayer(Server server, UUID uuid, String name) {
        this.server = server;
        this.uuid = uuid;
        this.name = name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /** Null for a UUID whose name the server has never seen. */
    public String getName() {
        return name;
    }

    public boolean isWhitelisted() {
        return server.whitelist.containsKey(uuid);
    }

    public void setWhitelisted(boolean value) {
        if (value) {
            server.whitelist.put(uuid, name);
        } else {
            server.whitelist.remove(uuid);
        }
    }
}
