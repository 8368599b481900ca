/*
 * Stores one row per Minecraft UUID in the player_links table, using the connection obtained from
 * Database. Every public method is synchronized on the repository and prepares a new statement per
 * call, so calls into one instance run one at a time. No method passes SQLException on. Failures
 * are logged at SEVERE, and then lookups return empty, findAll returns the rows read so far, and
 * writes have no effect. The Discord id and name lookups return only the first matching row.
 */
package de.miririx.mysimplediscordwhitelist.storage;

import de.miririx.mysimplediscordwhitelist.model.PlayerLink;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Persists and queries the Discord <-> Minecraft account links in SQLite. */
public final class LinkRepository {

    private final Database database;
    private final Logger logger;

    public LinkRepository(Database database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    /**
     * ON CONFLICT(minecraft_uuid) makes re-linking the same UUID overwrite its name, Discord id
     * and timestamp instead of adding a second row. SQLite needs a unique constraint on that
     * column for this clause.
     */
    public synchronized void upsert(PlayerLink link) {
        final String sql = """
                INSERT INTO player_links (minecraft_uuid, minecraft_name, discord_id, linked_at)
                VALUES (?, ?, ?, ?)
                ON CONFLICT(minecraft_uuid) DO UPDATE SET
                    minecraft_name = excluded.minecraft_name,
                    discord_id = excluded.discord_id,
                    linked_at = excluded.linked_at
                """;
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            // The UUID is stored as its standard text form, which map turns back into a UUID with
            // UUID.fromString.
            statement.setString(1, link.minecraftUuid().toString());
            statement.setString(2, link.minecraftName());
            statement.setString(3, link.discordId());
            statement.setLong(4, link.linkedAtEpochMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not save player link", exception);
        }
    }

    public synchronized Optional<PlayerLink> findByMinecraftUuid(UUID minecraftUuid) {
        final String sql = "SELECT * FROM player_links WHERE minecraft_uuid = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, minecraftUuid.toString());
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(map(resultSet));
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not look up player link by uuid", exception);
        }
        return Optional.empty();
    }

    public synchronized Optional<PlayerLink> findByMinecraftName(String minecraftName) {
        // COLLATE NOCASE ignores ASCII letter case, so looking up "steve" finds a row stored as
        // "Steve".
        final String sql = "SELECT * FROM player_links WHERE minecraft_name = ? COLLATE NOCASE";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, minecraftName);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(map(resultSet));
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not look up player link by name", exception);
        }
        return Optional.empty();
    }

    public synchronized Optional<PlayerLink> findByDiscordId(String discordId) {
        // If several rows carry this Discord id, the first row the query yields is returned, and
        // the query sets no order.
        final String sql = "SELECT * FROM player_links WHERE discord_id = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, discordId);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(map(resultSet));
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not look up player link by discord id", exception);
        }
        return Optional.empty();
    }

    public synchronized List<PlayerLink> findAll() {
        final List<PlayerLink> links = new ArrayList<>();
        // Newest links come first, ordered by linked_at in epoch milliseconds.
        final String sql = "SELECT * FROM player_links ORDER BY linked_at DESC";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql);
             ResultSet resultSet = statement.executeQuery()) {
            while (resultSet.next()) {
                links.add(map(resultSet));
            }
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not list player links", exception);
        }
        return links;
    }

    public synchronized void deleteByMinecraftUuid(UUID minecraftUuid) {
        // Deleting a UUID that has no row affects nothing and logs nothing.
        final String sql = "DELETE FROM player_links WHERE minecraft_uuid = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, minecraftUuid.toString());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not delete player link", exception);
        }
    }

    public synchronized void deleteByDiscordId(String discordId) {
        // Removes every row with this Discord id, however many UUIDs it is linked to.
        final String sql = "DELETE FROM player_links WHERE discord_id = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, discordId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not delete player link", exception);
        }
    }

    /**
     * Columns are read by name, so this works with SELECT * no matter how the table's columns are
     * ordered.
     */
    private PlayerLink map(ResultSet resultSet) throws SQLException {
        return new PlayerLink(
                UUID.fromString(resultSet.getString("minecraft_uuid")),
                resultSet.getString("minecraft_name"),
                resultSet.getString("discord_id"),
                resultSet.getLong("linked_at")
        );
    }
}
