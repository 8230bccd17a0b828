package me.norrerio.foKillstreak;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ModrinthStandIn;
import standin.StandInServer;

/**
 * Starts the built plugin (target/classes) on the stand-in server, with the update checker pointed
 * at a Modrinth stand-in, and drives it with the server's typed lines.
 */
abstract class StandInTest {

    private static final Pattern BARE_KEY = Pattern.compile(
            "(\\] |\\| )(commands|editor|gui|killstreak|broadcasts|updates|native-dialogs)\\.[a-z.-]+( \\||$)", Pattern.MULTILINE);

    @TempDir
    Path root;
    StandInServer server;
    private HttpServer modrinth;

    @BeforeEach
    void startServer() throws Exception {
        modrinth("1.0.0");
        start(true);
    }

    @AfterEach
    void stopServer() {
        server.stop();
        modrinth.stop(0);
    }

    /** Points the checker of the next start at a Modrinth stand-in offering these versions. */
    void modrinth(String... versions) throws IOException {
        if (modrinth != null) {
            modrinth.stop(0);
        }
        modrinth = ModrinthStandIn.start(0, List.of(versions));
        System.setProperty("fokillstreak.modrinth-api", "http://127.0.0.1:" + modrinth.getAddress().getPort() + "/v2");
    }

    void start(boolean placeholderApi) throws Exception {
        server = new StandInServer(root.toFile(), placeholderApi);
        server.loadPlugin(new File("target/classes"));
        // The startup update check logs "...Modrinth..." or "...modrinth.com"; its line is awaited so
        // that it cannot fall between the lines a test reads.
        await("odrinth");
    }

    void restart() throws Exception {
        server.stop();
        start(true);
    }

    /** Runs typed lines and returns what they printed; no message may show as its bare key. */
    String run(String... lines) {
        int from = server.output().size();
        for (String line : lines) {
            server.handleLine(line);
        }
        String printed = String.join("\n", server.output().subList(from, server.output().size()));
        assertFalse(BARE_KEY.matcher(printed).find(), printed);
        return printed;
    }

    /** Runs scheduled tasks until the output holds the text, for up to ten seconds. */
    String await(String expected) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            server.runTasks(100);
            String printed = String.join("\n", server.output());
            if (printed.contains(expected)) {
                return printed;
            }
        }
        return fail("never printed: " + expected + "\n" + String.join("\n", server.output()));
    }

    String papi(String player, String text) {
        String printed = run("papi " + player + " " + text);
        return printed.substring(printed.indexOf(" = ") + 3);
    }

    static void assertShows(String printed, String... expected) {
        for (String text : expected) {
            assertTrue(printed.contains(text), "missing: " + text + "\n" + printed);
        }
    }

    Path file(String name) {
        return root.resolve("plugins/FoKillstreak/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name));
    }

    /** Replaces text in a plugin file, then reloads the plugin's files. */
    void edit(String name, String from, String to) throws IOException {
        String content = read(name);
        assertTrue(content.contains(from), from + " not in " + name);
        Files.writeString(file(name), content.replace(from, to));
        assertShows(run("cmd console /fokillstreakadmin reload"), "Files reloaded.");
    }
}
