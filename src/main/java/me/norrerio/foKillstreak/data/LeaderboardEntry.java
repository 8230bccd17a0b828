/*
 * One leaderboard row holding a player's id, name, streak value and rank counted from 1.
 */
package me.norrerio.foKillstreak.data;

import java.util.UUID;

public record LeaderboardEntry(UUID uuid, String name, int streak, int rank) {
}
