/*
 * Exposes a player's kill streak data to PlaceholderAPI under the identifier fokillstreak, so
 * %fokillstreak_killstreak%, %fokillstreak_best% and %fokillstreak_rank% resolve through the
 * StreakStorage passed in at construction, while the plugin only supplies the version string.
 */
package me.norrerio.foKillstreak.placeholder;

import java.util.Locale;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.norrerio.foKillstreak.FoKillstreak;
import me.norrerio.foKillstreak.data.LeaderboardType;
import me.norrerio.foKillstreak.data.StreakStorage;

import org.bukkit.OfflinePlayer;

public final class KillstreakPlaceholderExpansion extends PlaceholderExpansion {

    private final FoKillstreak plugin;

    private final StreakStorage storage;

    public KillstreakPlaceholderExpansion(FoKillstreak plugin, StreakStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    @Override
    public String getIdentifier() {
        return "fokillstreak";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered across PlaceholderAPI reloads.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // Requests without a usable player resolve to an empty string rather than leaving the
        // placeholder unparsed.
        if (player == null || player.getUniqueId() == null) {
            return "";
        }

        // Matching uses Locale.ROOT, so "Best" or "BEST" behave like "best" whatever the server's
        // default locale.
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "killstreak" -> String.valueOf(storage.currentStreak(player.getUniqueId()));
            case "best" -> String.valueOf(storage.bestStreak(player.getUniqueId()));
            case "rank" -> {
                int rank = storage.rank(player.getUniqueId(), LeaderboardType.CURRENT);
                // Only positive ranks are shown; a rank of 0 or below renders as an empty string.
                yield rank > 0 ? String.valueOf(rank) : "";
            }
            // Returning null marks the parameter as unknown to PlaceholderAPI, so the raw
            // placeholder text stays in place.
            default -> null;
        };
    }
}
