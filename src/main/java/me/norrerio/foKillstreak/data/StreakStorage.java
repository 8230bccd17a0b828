/*
 * Keeps every player's kill streaks in an in-memory map mirrored into the SQLite table
 * player_streaks in data.db. open() creates the folder, the connection and the table, then loads
 * every row into the cache; the other methods depend on it having succeeded. Reads are served from
 * the cache only. Each mutation updates the cached record and immediately upserts its row. Every
 * public method except open() is synchronized on the instance and returns copies. Leaderboards and
 * ranks are recomputed by sorting the cache on each call.
 */
package me.norrerio.foKillstreak.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class StreakStorage {
    private final JavaPlugin plugin;
    /**
     * One record per uuid; it holds the state that reads and leaderboards are served from.
     */
    private final Map<UUID, StreakRecord> cache = new ConcurrentHashMap<>();

    /**
     * Null until open() connects.
     */
    private Connection connection;

    public StreakStorage(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean open() {
        try {
            if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
                plugin.getLogger().severe("Could not create plugin data folder.");
                return false;
            }
            // Loads the SQLite JDBC driver; if it is absent, the ClassNotFoundException makes
            // open() return false.
            Class.forName("org.sqlite.JDBC");
            File databaseFile = new File(plugin.getDataFolder(), "data.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + databaseFile.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.execute("PRAGMA journal_mode=WAL");
                // Waits up to 5000 ms for a locked database instead of failing at once.
                statement.execute("PRAGMA busy_timeout=5000");
                statement.execute("""
                        CREATE TABLE IF NOT EXISTS player_streaks (
                            uuid TEXT PRIMARY KEY,
                            name TEXT NOT NULL,
                            current_streak INTEGER NOT NULL DEFAULT 0,
                            best_streak INTEGER NOT NULL DEFAULT 0,
                            updated_at INTEGER NOT NULL
                        )
                        """);
            }
            // Loading happens only after the table exists, so the SELECT cannot fail on a fresh
            // file.
            loadAll();
            return true;
        } catch (ClassNotFoundException | SQLException exception) {
            plugin.getLogger().severe("Could not open SQLite database: " + exception.getMessage());
            return false;
        }
    }

    public synchronized void close() {
        // Null when open() was never called or failed before connecting.
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException exception) {
            plugin.getLogger().warning("Could not close SQLite database: " + exception.getMessage());
        }
    }

    public synchronized StreakRecord addKill(Player player) {
        StreakRecord record = getOrCreate(player);
        // Example: current 4 and best 4 becomes 5 and 5; current 2 and best 7 becomes 3 and 7. The
        // name is not refreshed here, unlike in reset.
        record.currentStreak(record.currentStreak() + 1);
        if (record.currentStreak() > record.bestStreak()) {
            record.bestStreak(record.currentStreak());
        }
        record.updatedAt(System.currentTimeMillis());
        save(record);
        return record.copy();
    }

    public synchronized StreakRecord reset(Player player) {
        StreakRecord record = getOrCreate(player);
        // A write happens only if the streak was nonzero or the name changed; otherwise updatedAt
        // changes in the cache but the row keeps its old timestamp.
        boolean changed = record.currentStreak() != 0 || !record.name().equals(player.getName());
        record.name(player.getName());
        record.currentStreak(0);
        record.updatedAt(System.currentTimeMillis());
        if (changed) {
            save(record);
        }
        return record.copy();
    }

    public synchronized StreakRecord setStreak(UUID uuid, String name, int streak, LeaderboardType type) {
        // Works by uuid, so players without a Player object can be changed. Only the chosen field
        // is set: setting CURRENT to 10 leaves best at, say, 3.
        StreakRecord record = cache.computeIfAbsent(uuid, ignored -> new StreakRecord(uuid, name, 0, 0, System.currentTimeMillis()));
        record.name(name);
        if (type == LeaderboardType.CURRENT) {
            record.currentStreak(streak);
        } else {
            record.bestStreak(streak);
        }
        record.updatedAt(System.currentTimeMillis());
        save(record);
        return record.copy();
    }

    public synchronized Optional<StreakRecord> findByName(String name) {
        // Matches case-insensitively and takes the first hit in the map's iteration order, so with
        // names differing only in case, which record is returned is not fixed.
        return cache.values().stream()
                .filter(record -> record.name().equalsIgnoreCase(name))
                .findFirst()
                .map(StreakRecord::copy);
    }

    public synchronized List<String> knownPlayerNames() {
        // Duplicates are kept, sorted case-insensitively.
        return cache.values().stream()
                .map(StreakRecord::name)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    public synchronized int currentStreak(UUID uuid) {
        StreakRecord record = cache.get(uuid);
        // A player with no record counts as 0.
        return record == null ? 0 : record.currentStreak();
    }

    public synchronized int bestStreak(UUID uuid) {
        StreakRecord record = cache.get(uuid);
        return record == null ? 0 : record.bestStreak();
    }

    public synchronized List<LeaderboardEntry> top(LeaderboardType type, int limit) {
        List<StreakRecord> records = sortedPositiveRecords(type);
        List<LeaderboardEntry> entries = new ArrayList<>();
        // A limit of zero or below makes size non-positive, so an empty list is returned; players
        // with a zero streak never appear.
        int size = Math.min(limit, records.size());
        for (int index = 0; index < size; index++) {
            StreakRecord record = records.get(index);
            entries.add(new LeaderboardEntry(record.uuid(), record.name(), value(record, type), index + 1));
        }
        return entries;
    }

    public synchronized int rank(UUID uuid, LeaderboardType type) {
        StreakRecord target = cache.get(uuid);
        // Returns -1 for an unknown player or a zero value, since such players are filtered out of
        // the ordering.
        if (target == null || value(target, type) <= 0) {
            return -1;
        }

        // Uses the same ordering as top. Example: A=5, bob=5, C=7 ranks C 1, A 2, bob 3.
        List<StreakRecord> records = sortedPositiveRecords(type);
        for (int index = 0; index < records.size(); index++) {
            if (records.get(index).uuid().equals(uuid)) {
                return index + 1;
            }
        }
        return -1;
    }

    private void loadAll() throws SQLException {
        // Clearing first makes the cache hold exactly the table's rows.
        cache.clear();
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SELECT uuid, name, current_streak, best_streak, updated_at FROM player_streaks")) {
            while (result.next()) {
                UUID uuid = UUID.fromString(result.getString("uuid"));
                cache.put(uuid, new StreakRecord(
                        uuid,
                        result.getString("name"),
                        result.getInt("current_streak"),
                        result.getInt("best_streak"),
                        result.getLong("updated_at")
                ));
            }
        }
    }

    private StreakRecord getOrCreate(Player player) {
        // A new record is only cached here; it reaches the database when the calling mutation
        // calls save.
        return cache.computeIfAbsent(player.getUniqueId(), uuid -> new StreakRecord(uuid, player.getName(), 0, 0, System.currentTimeMillis()));
    }

    // Upsert: inserts a new row or overwrites the existing one for this uuid.
    private void save(StreakRecord record) {
        // ON CONFLICT(uuid) relies on uuid being the primary key.
        String sql = """
                INSERT INTO player_streaks (uuid, name, current_streak, best_streak, updated_at)
                VALUES (?, ?, ?, ?, ?)
                ON CONFLICT(uuid) DO UPDATE SET
                    name = excluded.name,
                    current_streak = excluded.current_streak,
                    best_streak = excluded.best_streak,
                    updated_at = excluded.updated_at
                """;
        // On failure the error is logged, and the cached record keeps its new values.
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, record.uuid().toString());
            statement.setString(2, record.name());
            statement.setInt(3, record.currentStreak());
            statement.setInt(4, record.bestStreak());
            statement.setLong(5, record.updatedAt());
            statement.executeUpdate();
        } catch (SQLException exception) {
            plugin.getLogger().severe("Could not save streak data for " + record.name() + ": " + exception.getMessage());
        }
    }

    /**
     * Sorts by value in descending order and breaks ties by name ignoring case, returning copies
     * so callers cannot alter cached records.
     */
    private List<StreakRecord> sortedPositiveRecords(LeaderboardType type) {
        return cache.values().stream()
                .filter(record -> value(record, type) > 0)
                .sorted(Comparator
                        .comparingInt((StreakRecord record) -> value(record, type))
                        .reversed()
                        .thenComparing(StreakRecord::name, String.CASE_INSENSITIVE_ORDER))
                .map(StreakRecord::copy)
                .toList();
    }

    private int value(StreakRecord record, LeaderboardType type) {
        return type == LeaderboardType.CURRENT ? record.currentStreak() : record.bestStreak();
    }
}
