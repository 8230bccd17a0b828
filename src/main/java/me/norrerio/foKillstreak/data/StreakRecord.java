/*
 * Mutable streak state for one player, keyed by an immutable uuid, with a getter and setter pair
 * named after each field. StreakStorage keeps these records in its cache and hands callers copy()
 * results, so only the storage mutates the cached instances.
 */
package me.norrerio.foKillstreak.data;

import java.util.UUID;

public final class StreakRecord {
    private final UUID uuid;
    private String name;
    private int currentStreak;
    private int bestStreak;
    /**
     * Milliseconds since the epoch, as set from System.currentTimeMillis by the storage.
     */
    private long updatedAt;

    public StreakRecord(UUID uuid, String name, int currentStreak, int bestStreak, long updatedAt) {
        this.uuid = uuid;
        this.name = name;
        this.currentStreak = currentStreak;
        this.bestStreak = bestStreak;
        this.updatedAt = updatedAt;
    }

    public UUID uuid() {
        return uuid;
    }

    public String name() {
        return name;
    }

    public void name(String name) {
        this.name = name;
    }

    public int currentStreak() {
        return currentStreak;
    }

    public void currentStreak(int currentStreak) {
        this.currentStreak = currentStreak;
    }

    public int bestStreak() {
        return bestStreak;
    }

    public void bestStreak(int bestStreak) {
        this.bestStreak = bestStreak;
    }

    public long updatedAt() {
        return updatedAt;
    }

    public void updatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    /**
     * A shallow copy is a full snapshot because every field is a primitive or an immutable UUID or
     * String.
     */
    public StreakRecord copy() {
        return new StreakRecord(uuid, name, currentStreak, bestStreak, updatedAt);
    }
}
