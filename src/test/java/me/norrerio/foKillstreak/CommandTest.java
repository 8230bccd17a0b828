/*
 * Drives the plugin's two commands through typed server lines and checks what they print: the
 * leaderboard that /killstreak opens, the admin set, reload and version subcommands, tab
 * completion, and the permission checks. Each test begins on the server and Modrinth version list
 * that StandInTest starts. Tests that need other offered versions stop the server, point the
 * checker at a new list and start it again, because the checker reads its address on the next
 * start.
 */
package me.norrerio.foKillstreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** /killstreak, /fokillstreakadmin and its completion, permissions and the update check. */
class CommandTest extends StandInTest {

    @Test
    void killstreakOpensLeaderboardWhereClicksDoNothing() {
        // Slots 11 and 15 hold the current and best lists. With nothing stored, all ten rows read
        // Empty and the viewer is Unranked.
        assertShows(run("join Steve", "cmd Steve /killstreak"), "[Steve sees inventory] Killstreak Leaderboard",
                "11: Current Killstreak | #1 Empty", "| #10 Empty |  | Your position: Unranked");
        // An empty string proves that the clicks produced no message, command or new inventory.
        assertEquals("", run("click Steve 11", "click Steve 15"));
        assertShows(run("cmd console /killstreak"), "[console] FoKillstreak » Only players can use this.");
        // Steve could use the command above, so taking away fokillstreak.use is what blocks it
        // here.
        assertShows(run("deny Steve fokillstreak.use", "cmd Steve /killstreak"), "[Steve] FoKillstreak » You do not have permission.");
    }

    @Test
    void setChangesTheValueForAnOnlinePlayer() {
        // Lowercase steve still finds the online Steve, and the reply uses his own spelling.
        assertShows(run("join Steve", "cmd console /fokillstreakadmin set steve 10 best"), "[console] FoKillstreak » Set Steve's best streak to 10.");
        // Only best was set, so current stays 0.
        assertEquals("0 10", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best%"));
    }

    @Test
    void setFindsStoredThenOfflinePlayersAndRejectsBadArguments() throws Exception {
        // The kill stores Steve with current and best both 1, so after the restart he can be found
        // in storage while nobody is online.
        run("join Steve", "join Alex", "kill Steve Alex");
        restart();
        // STEVE in capitals still matches the stored Steve.
        assertShows(run("cmd console /fokillstreakadmin set STEVE 4 current"), "Set Steve's current streak to 4.");
        // Bob never killed anyone and was never set, yet one join is enough for set to find him
        // after he quits.
        assertShows(run("join Bob", "quit Bob", "cmd console /fokillstreakadmin set bob 2 current"), "Set Bob's current streak to 2.");
        // The errors come in command order: too few arguments, unknown name, non-number, negative
        // number, unknown type. The number message appears twice because x and -1 fail the same
        // check.
        assertShows(run("cmd console /fokillstreakadmin set Steve 4", "cmd console /fokillstreakadmin set Nobody 4 best",
                        "cmd console /fokillstreakadmin set Steve x best", "cmd console /fokillstreakadmin set Steve -1 best",
                        "cmd console /fokillstreakadmin set Steve 4 worst"),
                "Usage: /fokillstreakadmin set <player> <streak> <best|current>", "Player not found.",
                "The streak must be a whole number of 0 or more.\n[console] FoKillstreak » The streak must be a whole number of 0 or more.",
                "The type must be best or current.");
        // Current was set to 4 while best kept the 1 from the earlier kill, since setting one
        // value leaves the other alone.
        run("join Steve");
        assertEquals("4 1", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best%"));
    }

    @Test
    void reloadAppliesEditsOrReportsFailure() throws Exception {
        // Edited text shows up right after reload, so messages.yml is read again.
        Files.writeString(file("messages.yml"), read("messages.yml").replace("Files reloaded.", "Done."));
        assertShows(run("cmd console /fokillstreakadmin reload"), "[console] FoKillstreak » Done.");
        // Invalid YAML in a GUI file makes the reload report failure to the sender.
        Files.writeString(file("guis/leaderboard.yml"), "title: [unclosed");
        assertShows(run("cmd console /fokillstreakadmin reload"), "[console] FoKillstreak » Reload failed; see the console.");
    }

    @Test
    void versionShowsUpdateAndClickableLine() throws Exception {
        // The default list offers only 1.0.0, so the server restarts with 1.1.0 on offer to give
        // the checker something newer.
        server.stop();
        modrinth("1.1.0", "1.0.0");
        start(true);
        // The startup check logs the update and the project page before anyone joins.
        await("Update available: 1.1.0 -> https://modrinth.com/plugin/fokillstreak");
        run("join Steve", "op Steve", "cmd Steve /fokillstreakadmin version");
        // Waiting for the click tag ensures the version reply has printed before its lines are
        // checked.
        assertShows(await("<click: https://modrinth.com/plugin/fokillstreak>"),
                "[Steve] FoKillstreak » Version 1.0.0 by ExampleAuthor - Update available: 1.1.0",
                "[Steve] FoKillstreak » Update available: 1.1.0 (running 1.0.0). Click to open https://modrinth.com/plugin/fokillstreak <click:");
    }

    @Test
    void versionComparesNumbersInOrderAndReportsUnreachableApi() throws Exception {
        Map<String, String> cases = Map.of("0.9.12", "Up to date: 0.9.12", "1.0.0", "Up to date: 1.0.0",
                "v1.2", "Update available: v1.2", "1.0.0.1", "Update available: 1.0.0.1");
        for (Map.Entry<String, String> entry : cases.entrySet()) {
            server.stop();
            // 9.0.0 is listed second and never reported, so only the first version the API lists
            // is compared, not the highest.
            modrinth(entry.getKey(), "9.0.0");
            start(true);
            run("cmd console /fokillstreakadmin version");
            await("ExampleAuthor - " + entry.getValue());
        }
        server.stop();
        modrinth();
        // Nothing listens on port 1, so the check fails and the author line ends in Unknown.
        System.setProperty("fokillstreak.modrinth-api", "http://127.0.0.1:1/v2");
        start(true);
        run("cmd console /fokillstreakadmin version");
        await("ExampleAuthor - Unknown: ");
    }

    @Test
    void adminJoiningGetsTheUpdateLine() throws Exception {
        server.stop();
        modrinth("2.0.0");
        start(true);
        // Steve gets the update line only on the join after he is made op. Alex is never op, and
        // the last check shows he never gets it.
        run("join Steve", "op Steve", "quit Steve", "join Alex", "join Steve");
        assertShows(await("[Steve] FoKillstreak » Update available: 2.0.0"), "<click: https://modrinth.com/plugin/fokillstreak>");
        assertFalse(String.join("\n", server.output()).contains("[Alex] FoKillstreak » Update"));
    }

    @Test
    void tabCompletesSubcommandsPlayersStreaksAndTypes() {
        // Zed is stored by set and then quits. He still appears in the player completion, so it
        // draws on stored names as well as online ones.
        String printed = run("join Steve", "op Steve", "join Alex", "join Zed",
                "cmd console /fokillstreakadmin set Zed 1 best", "quit Zed",
                "tab Steve /fokillstreakadmin ", "tab Steve /fokillstreakadmin RE", "tab Steve /fokillstreakadmin set ",
                "tab Steve /fokillstreakadmin set Steve ", "tab Steve /fokillstreakadmin set Steve 5 c", "tab Alex /fokillstreakadmin ");
        // RE completes to reload despite the case. Streaks are offered as fixed values, c narrows
        // the type to current, and Alex, who lacks admin rights, gets an empty list.
        assertShows(printed, "[Steve completions] [version, reload, editor, set]\n[Steve completions] [reload]\n"
                + "[Steve completions] [Steve, Alex, Zed]\n[Steve completions] [0, 5, 10, 25, 50]\n[Steve completions] [current]\n"
                + "[Alex completions] []");
    }

    @Test
    void everyAdminSubcommandAndMenuClickNeedsAdminPermission() throws Exception {
        // Alex is not op, so all four subcommands must refuse him.
        String printed = run("join Alex", "cmd Alex /fokillstreakadmin version", "cmd Alex /fokillstreakadmin reload",
                "cmd Alex /fokillstreakadmin editor", "cmd Alex /fokillstreakadmin set Alex 1 best");
        // A split limit of -1 keeps trailing empty parts, so the piece count minus one equals the
        // number of refusals.
        assertEquals(4, printed.split("You do not have permission.", -1).length - 1, printed);
        String config = read("config.yml");
        // Permission is removed while the editor is open. The click on the slot 4 toggle must then
        // be refused and leave config.yml unchanged.
        printed = run("join Steve", "op Steve", "cmd Steve /fokillstreakadmin editor", "deny Steve fokillstreak.admin", "click Steve 4");
        assertShows(printed, "[Steve] FoKillstreak » You do not have permission.");
        assertEquals(config, read("config.yml"));
        // The refused click also closed the editor.
        assertShows(run("click Steve 4"), "[Steve] has no inventory open");
    }
}
