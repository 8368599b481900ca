/*
 * Keeps link codes in the pending_codes table, each with the Discord id that requested it and an
 * expiry time in epoch milliseconds, using the connection from Database. All methods are
 * synchronized on the repository. SQL failures are logged at SEVERE and swallowed, and findByCode
 * then returns empty. Expiry is not checked on lookup: findByCode returns a row even after it has
 * expired, leaving PendingLinkCode.isExpired and deleteExpired to compare times.
 */
package de.miririx.mysimplediscordwhitelist.storage;

import de.miririx.mysimplediscordwhitelist.model.PendingLinkCode;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Stores temporary link codes generated through Discord. */
public final class PendingCodeRepository {

    private final Database database;
    private final Logger logger;

    public PendingCodeRepository(Database database, Logger logger) {
        this.database = database;
        this.logger = logger;
    }

    public synchronized void save(PendingLinkCode pendingCode) {
        // When code is a unique key of the table, saving an existing code replaces that row's
        // Discord id and expiry instead of failing.
        final String sql = "INSERT OR REPLACE INTO pending_codes (code, discord_id, expires_at) VALUES (?, ?, ?)";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, pendingCode.code());
            statement.setString(2, pendingCode.discordId());
            statement.setLong(3, pendingCode.expiresAtEpochMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not save pending link code", exception);
        }
    }

    public synchronized Optional<PendingLinkCode> findByCode(String code) {
        // Codes are compared exactly, so case and surrounding spaces in the input must match what
        // was saved.
        final String sql = "SELECT * FROM pending_codes WHERE code = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, code);
            try (ResultSet resultSet = statement.executeQuery()) {
                if (resultSet.next()) {
                    return Optional.of(new PendingLinkCode(
                            resultSet.getString("code"),
                            resultSet.getString("discord_id"),
                            resultSet.getLong("expires_at")
                    ));
                }
            }
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not look up pending link code", exception);
        }
        return Optional.empty();
    }

    public synchronized void delete(String code) {
        // Deleting an unknown code affects no rows and is not reported.
        final String sql = "DELETE FROM pending_codes WHERE code = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, code);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not delete pending link code", exception);
        }
    }

    public synchronized void deleteExpired() {
        // Strictly less than now, which matches isExpired: a code with expiry 1000 survives a
        // cleanup at time 1000, and isExpired also returns false at that moment.
        final String sql = "DELETE FROM pending_codes WHERE expires_at < ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            // The current time is taken when the statement runs, not passed in by the caller.
            statement.setLong(1, System.currentTimeMillis());
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not clean up expired link codes", exception);
        }
    }

    /** Removes all pending codes of a Discord user. */
    public synchronized void deleteByDiscordId(String discordId) {
        // A Discord id with no pending codes simply deletes nothing.
        final String sql = "DELETE FROM pending_codes WHERE discord_id = ?";
        try (PreparedStatement statement = database.getConnection().prepareStatement(sql)) {
            statement.setString(1, discordId);
            statement.executeUpdate();
        } catch (SQLException exception) {
            logger.log(Level.SEVERE, "Could not delete pending link codes for discord id", exception);
        }
    }
}
