/*
 * Selects whether a leaderboard, rank or setStreak uses the current streak or the best streak.
 */
package me.norrerio.foKillstreak.data;

public enum LeaderboardType {
    CURRENT,
    BEST
}
