/*
 * Opens one JDBC connection to the SQLite file data.db in the plug-in's data folder and creates
 * two tables if they are missing. player_links is keyed by Minecraft UUID, so each account holds
 * at most one Discord link. pending_codes is keyed by code and carries the Discord id and an
 * expiry time in milliseconds. connect must run before getConnection is used, and close ends the
 * shared connection.
 */
package de.miririx.mysimplediscordwhitelist.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

/** Hält die SQLite-Verbindung zur Datei {@code data.db} im Plugin-Ordner. */
public final class Database {

    private final JavaPlugin plugin;
    private Connection connection;

    public Database(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Öffnet die Verbindung und legt fehlende Tabellen an. */
    public void connect() {
        // On first start the data folder may not exist yet, and SQLite cannot create data.db
        // inside a missing directory.
        plugin.getDataFolder().mkdirs();
        File file = new File(plugin.getDataFolder(), "data.db");
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS player_links (
                            minecraft_uuid TEXT PRIMARY KEY,
                            minecraft_name TEXT NOT NULL,
                            discord_id TEXT NOT NULL,
                            linked_at INTEGER NOT NULL
                        )""");
                statement.executeUpdate("""
                        CREATE TABLE IF NOT EXISTS pending_codes (
                            code TEXT PRIMARY KEY,
                            discord_id TEXT NOT NULL,
                            expires_at INTEGER NOT NULL
                        )""");
            }
        } catch (SQLException exception) {
            // The error is only logged, so the plug-in keeps running. If opening failed,
            // getConnection returns null from then on.
            plugin.getLogger().log(Level.SEVERE, "Konnte die Datenbank nicht öffnen.", exception);
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public void close() {
        try {
            // The connection is still null when connect was never called or could not open it.
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException exception) {
            plugin.getLogger().log(Level.WARNING, "Konnte die Datenbank nicht schließen.", exception);
        }
    }
}
