/*
 * Asks the Modrinth API for the plugin's newest published version and reports it to the console,
 * to command senders, or to a given player holding fokillstreak.admin. Every public check goes
 * through checkAsync, which issues a non-blocking HTTP GET, turns the response or any failure into
 * an UpdateResult, and stores it in the volatile lastResult that lastResult() reads. Callbacks
 * that message a sender first move back to the server thread with runTask, whereas checkOnStartup
 * logs directly from the completion thread. Whether an update exists is decided by comparing the
 * first version_number in the response numerically with the running plugin version.
 */
package me.norrerio.foKillstreak.update;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.norrerio.foKillstreak.FoKillstreak;
import me.norrerio.foKillstreak.config.MessageService;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ModrinthUpdateChecker {

    private static final String PROJECT_ID = "fokillstreak";
    private static final String PROJECT_URL = "https://modrinth.com/plugin/fokillstreak";
    /**
     * Captures the first version_number string value in the raw JSON body; no JSON parser is used,
     * so whichever entry appears first in the response is treated as the latest.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("\"version_number\"\\s*:\\s*\"([^\"]+)\"");

    private final FoKillstreak plugin;
    private final MessageService messages;
    /**
     * The API base comes from the system property fokillstreak.modrinth-api, read once here.
     */
    private final URI versionsUri = URI.create(System.getProperty("fokillstreak.modrinth-api", "https://api.modrinth.com/v2")
            + "/project/" + PROJECT_ID + "/version");
    /**
     * One client is reused for every check; the 6 second connect timeout bounds connection setup,
     * while each request's own 8 second timeout bounds waiting for the response.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .build();
    /**
     * Volatile because it is written on the HTTP completion thread and read by lastResult() from
     * other threads; it stays UNKNOWN until the first check completes.
     */
    private volatile UpdateResult lastResult = UpdateResult.unknown("Not checked yet");

    public ModrinthUpdateChecker(FoKillstreak plugin, MessageService messages) {
        this.plugin = plugin;
        this.messages = messages;
    }

    public void checkOnStartup() {
        // This callback runs on whatever thread completes the future, not the server thread, so it
        // only writes to the logger.
        checkAsync().thenAccept(result -> {
            if (result.status() == UpdateStatus.UPDATE_AVAILABLE) {
                plugin.getLogger().info("Update available: " + result.latestVersion() + " -> " + PROJECT_URL);
            } else if (result.status() == UpdateStatus.UP_TO_DATE) {
                plugin.getLogger().info("Running latest Modrinth version: " + result.latestVersion());
            } else {
                plugin.getLogger().warning("Could not check Modrinth updates: " + result.message());
            }
        });
    }

    public void sendVersion(CommandSender sender) {
        // runTask moves the reply onto the main server thread, where Bukkit API calls such as
        // sending messages are expected to happen.
        checkAsync().thenAccept(result -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            sender.sendMessage(messages.get("commands.version", Map.of(
                    "version", plugin.getDescription().getVersion(),
                    "author", "ExampleAuthor",
                    "update_status", result.display()
            )));
            if (result.status() == UpdateStatus.UPDATE_AVAILABLE) {
                sendClickableUpdate(sender, result);
            }
        }));
    }

    public void checkAndNotify(Player player) {
        checkAsync().thenAccept(result -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // Online status and permission are checked on the server thread after the request
            // finishes, because the player may have left or lost the permission while it was in
            // flight.
            if (player.isOnline() && player.hasPermission("fokillstreak.admin") && result.status() == UpdateStatus.UPDATE_AVAILABLE) {
                sendClickableUpdate(player, result);
            }
        }));
    }

    public CompletableFuture<UpdateResult> checkAsync() {
        HttpRequest request = HttpRequest.newBuilder(versionsUri)
                .timeout(Duration.ofSeconds(8))
                .header("User-Agent", "FoKillstreak/" + plugin.getDescription().getVersion())
                .GET()
                .build();

        // exceptionally sits before the final thenApply so failures become an UNKNOWN result that
        // is still stored in lastResult; the returned future therefore completes normally even on
        // network errors.
        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(response -> parseResult(response.statusCode(), response.body()))
                .exceptionally(this::failed)
                .thenApply(result -> {
                    lastResult = result;
                    return result;
                });
    }

    public UpdateResult lastResult() {
        return lastResult;
    }

    private UpdateResult parseResult(int statusCode, String body) {
        // Any non-2xx status yields UNKNOWN carrying the code, for example a 404 gives "HTTP 404",
        // and the body is never read.
        if (statusCode < 200 || statusCode >= 300) {
            return UpdateResult.unknown("HTTP " + statusCode);
        }

        Optional<String> latest = latestVersion(body);
        if (latest.isEmpty()) {
            return UpdateResult.unknown("No versions found");
        }

        String latestVersion = latest.get();
        String currentVersion = plugin.getDescription().getVersion();
        // A latest version equal to or older than the running one counts as up to date.
        if (isNewer(latestVersion, currentVersion)) {
            return new UpdateResult(UpdateStatus.UPDATE_AVAILABLE, latestVersion, "Update available", PROJECT_URL);
        }

        return new UpdateResult(UpdateStatus.UP_TO_DATE, latestVersion, "Up to date", PROJECT_URL);
    }

    private Optional<String> latestVersion(String body) {
        Matcher matcher = VERSION_PATTERN.matcher(body);
        if (matcher.find()) {
            return Optional.of(matcher.group(1));
        }
        return Optional.empty();
    }

    private UpdateResult failed(Throwable throwable) {
        // Async failures usually arrive wrapped in a CompletionException, so the cause is
        // unwrapped one level; a throwable without a cause is used as is.
        Throwable cause = throwable.getCause() == null ? throwable : throwable.getCause();
        // I/O and interruption messages are shown bare, while other types get their simple class
        // name prefixed, such as "IllegalStateException: msg"; a null message becomes "Unknown"
        // through UpdateResult.unknown.
        if (cause instanceof IOException || cause instanceof InterruptedException) {
            return UpdateResult.unknown(cause.getMessage());
        }
        return UpdateResult.unknown(cause.getClass().getSimpleName() + ": " + cause.getMessage());
    }

    private boolean isNewer(String latest, String current) {
        // Leading non-digits are dropped first, so "v1.2" gives the runs 1 and 2.
        String latestNumbers = latest.replaceFirst("^[^0-9]+", "");
        String currentNumbers = current.replaceFirst("^[^0-9]+", "");
        // Splitting on non-digit runs keeps only numbers, so "1.10.0-beta2" gives 1, 10, 0, 2, and
        // 1.10 beats 1.9 numerically rather than by string order.
        String[] latestParts = latestNumbers.split("[^0-9]+");
        String[] currentParts = currentNumbers.split("[^0-9]+");
        // The shorter version is padded with zeros by part(), so "1.2" and "1.2.0" tie in the loop
        // and fall through to the text comparison.
        int length = Math.max(latestParts.length, currentParts.length);
        for (int i = 0; i < length; i++) {
            int latestValue = part(latestParts, i);
            int currentValue = part(currentParts, i);
            if (latestValue > currentValue) {
                return true;
            }
            if (latestValue < currentValue) {
                return false;
            }
        }
        // When every number matches, any textual difference after the prefix still counts as
        // newer. For example, "1.2.0" against "1.2" returns true, "v1.2" against "1.2" false.
        return !latestNumbers.equalsIgnoreCase(currentNumbers);
    }

    private int part(String[] parts, int index) {
        // A blank entry comes from a version with no digits at all.
        if (index >= parts.length || parts[index].isBlank()) {
            return 0;
        }
        try {
            // A digit run too long for an int throws NumberFormatException and is treated as 0.
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException exception) {
            return 0;
        }
    }

    private void sendClickableUpdate(CommandSender sender, UpdateResult result) {
        String message = messages.get("updates.available", Map.of(
                "latest", result.latestVersion(),
                "current", plugin.getDescription().getVersion(),
                "url", result.url()
        ));
        // Players get a chat component whose every part opens the project URL when clicked; the
        // console and other senders get the plain text.
        if (sender instanceof Player player) {
            ClickEvent clickEvent = new ClickEvent(ClickEvent.Action.OPEN_URL, result.url());
            // The empty root holds the parts parsed from legacy colour codes as extras, so each
            // part keeps its own formatting while sharing the click event.
            TextComponent component = new TextComponent("");
            for (BaseComponent part : TextComponent.fromLegacyText(message)) {
                part.setClickEvent(clickEvent);
                component.addExtra(part);
            }
            player.spigot().sendMessage(component);
        } else {
            sender.sendMessage(message);
        }
    }

    public enum UpdateStatus {
        UPDATE_AVAILABLE,
        UP_TO_DATE,
        UNKNOWN
    }

    /**
     * Carries the outcome of one check; in every result this class builds, url is the project
     * page, and latestVersion is the literal "unknown" when the check failed.
     */
    public record UpdateResult(UpdateStatus status, String latestVersion, String message, String url) {

        public static UpdateResult unknown(String message) {
            // A null message, such as one from an exception without text, becomes "Unknown".
            return new UpdateResult(UpdateStatus.UNKNOWN, "unknown", message == null ? "Unknown" : message, PROJECT_URL);
        }

        public String display() {
            // Supplies the update_status value shown by the version command.
            return switch (status) {
                case UPDATE_AVAILABLE -> "Update available: " + latestVersion;
                case UP_TO_DATE -> "Up to date: " + latestVersion;
                case UNKNOWN -> "Unknown: " + message;
            };
        }
    }
}
