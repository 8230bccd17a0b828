/*
 * Checks the streak rules end to end: files written on first start, data kept across restarts, and
 * kills and deaths changing current and best streaks. It also covers the same-victim cooldown,
 * rewards and milestone broadcasts at given streaks, and the PlaceholderAPI values and leaderboard
 * order. Most tests set a streak with the admin command so that one kill reaches a threshold. They
 * change config.yml through edit, which reloads the plugin before the next step.
 */
package me.norrerio.foKillstreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Start and stop, streaks, cooldown, rewards, broadcasts and placeholders. */
class KillstreakTest extends StandInTest {

    @Test
    void startWritesDefaultFilesAndStreaksSurviveRestart() throws Exception {
        // Every default file, including the dialog texts and data.db, exists right after the first
        // start.
        for (String name : List.of("config.yml", "messages.yml", "guis/leaderboard.yml", "data.db", "dialogs/cooldown.yml",
                "dialogs/milestones.yml", "dialogs/reward-search.yml", "dialogs/reward-streak.yml", "dialogs/reward-command.yml")) {
            assertTrue(Files.exists(file(name)), name);
        }
        // The offered 1.0.0 equals the running version, so the startup check reports it as the
        // latest.
        await("[INFO] [FoKillstreak] Running latest Modrinth version: 1.0.0");
        run("join Steve", "join Alex", "kill Steve Alex");
        // Steve's 1 and 1 survive the stop and start and are read back when he rejoins.
        restart();
        run("join Steve");
        assertEquals("1 1", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best%"));
    }

    @Test
    void startWithoutPlaceholderApiDisablesPlaceholders() throws Exception {
        server.stop();
        // Without PlaceholderAPI the plugin only logs a notice.
        start(false);
        assertShows(String.join("\n", server.output()), "PlaceholderAPI not found; placeholders disabled.");
    }

    @Test
    void killRaisesKillerStreakAndResetsVictim() {
        // Alex's 3 drops to 0 on dying to Steve, while Steve goes from 0 to 1 for both current and
        // best.
        run("join Steve", "join Alex", "cmd console /fokillstreakadmin set Alex 3 current", "kill Steve Alex");
        assertEquals("1 1", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best%"));
        assertEquals("0", papi("Alex", "%fokillstreak_killstreak%"));
    }

    @Test
    void deathWithoutKillerOrSelfKillResetsOnlyWhenNotPvpOnly() throws Exception {
        // With only-by-player on by default, neither a death without a killer nor a self-kill
        // resets the 4.
        run("join Steve", "cmd console /fokillstreakadmin set Steve 4 current", "die Steve", "kill Steve Steve");
        assertEquals("4", papi("Steve", "%fokillstreak_killstreak%"));
        // Turning the setting off makes a self-kill and then a plain death each reset the streak
        // to 0.
        edit("config.yml", "only-by-player: true", "only-by-player: false");
        run("kill Steve Steve");
        assertEquals("0", papi("Steve", "%fokillstreak_killstreak%"));
        run("cmd console /fokillstreakadmin set Steve 4 current", "die Steve");
        assertEquals("0", papi("Steve", "%fokillstreak_killstreak%"));
    }

    @Test
    void setCurrentOrBestLeavesTheOtherUntilAKillPassesIt() {
        // Setting current to 10 does not raise best from 3.
        run("join Steve", "join Alex", "cmd console /fokillstreakadmin set Steve 3 best", "cmd console /fokillstreakadmin set Steve 10 current");
        assertEquals("10 3", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best%"));
        // Best is lowered to 1; the kill then makes current 11, and best follows as current passes
        // it.
        run("cmd console /fokillstreakadmin set Steve 1 best", "kill Steve Alex");
        assertEquals("11 11", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best%"));
    }

    @Test
    void sameVictimCooldownBlocksWithSecondsLeftThenExpires() throws Exception {
        // One second keeps the wait short, and the remaining time prints as 1s.
        edit("config.yml", "seconds: 60", "seconds: 1");
        String printed = run("join Steve", "join Alex", "kill Steve Alex", "kill Steve Alex");
        assertShows(printed, "[Steve] FoKillstreak » You killed Alex too recently; it counts again in 1s.");
        assertEquals("1", papi("Steve", "%fokillstreak_killstreak%"));
        // Sleeping past the second lets the next kill on Alex count.
        Thread.sleep(1100);
        run("kill Steve Alex");
        assertEquals("2", papi("Steve", "%fokillstreak_killstreak%"));
    }

    @Test
    void cooldownOffCountsEveryKillAndNotifyOffBlocksSilently() throws Exception {
        // With notify off, the blocked second kill prints nothing to Steve and still does not
        // count.
        edit("config.yml", "notify-killer: true", "notify-killer: false");
        assertFalse(run("join Steve", "join Alex", "kill Steve Alex", "kill Steve Alex").contains("[Steve]"));
        assertEquals("1", papi("Steve", "%fokillstreak_killstreak%"));
        // The match includes the seconds line so that the cooldown's enabled key changes and no
        // other. Both kills then count: 1 becomes 3.
        edit("config.yml", "  enabled: true\n  seconds: 60", "  enabled: false\n  seconds: 60");
        run("kill Steve Alex", "kill Steve Alex");
        assertEquals("3", papi("Steve", "%fokillstreak_killstreak%"));
    }

    @Test
    void rewardsRunAtTheirStreakAsConsoleOrKiller() throws Exception {
        // Leading spaces and slashes are stripped, and {player}, %player%, {uuid}, {streak} and
        // {best_streak} are filled in, so the line ends as give Steve Steve, the UUID, 2, 2.
        edit("config.yml", "rewards: {}", """
                rewards:
                  2:
                    - sender: console
                      command: ' / /give {player} %player% {uuid} {streak} {best_streak}'
                    - sender: player
                      command: /spawn
                """);
        // Steve's second kill reaches 2, so the console reward and the player's spawn both run.
        String printed = run("join Steve", "join Alex", "join Bob", "kill Steve Alex", "kill Steve Bob");
        assertShows(printed, "[console runs] give Steve Steve " + server.player("Steve").getUniqueId() + " 2 2", "[Steve runs] spawn");
        // Alex's kill takes him only to 1, so no reward runs.
        assertFalse(run("kill Alex Bob").contains("runs]"));
    }

    @Test
    void rewardKeysNameEveryListedStreakAndBadKeysOrSendersAreSkipped() throws Exception {
        // One key may list several streaks, split by commas, semicolons or spaces. The 5,x key
        // never runs despite naming 5, and the entry without a sender is skipped.
        edit("config.yml", "rewards: {}", """
                rewards:
                  5,10:
                    - {sender: console, command: 'first {streak}'}
                  '5; 10 15':
                    - {sender: console, command: 'second {streak}'}
                    - {command: no sender}
                  5,x:
                    - {sender: console, command: third}
                  '0':
                    - {sender: console, command: fourth}
                """);
        // Streak 4 plus a kill gives 5, which both valid keys list.
        String printed = run("join Steve", "join Alex", "join Bob", "cmd console /fokillstreakadmin set Steve 4 current", "kill Steve Alex");
        assertShows(printed, "[console runs] first 5", "[console runs] second 5", "Ignoring reward for streak 5 with invalid sender: null");
        assertFalse(printed.contains("third") || printed.contains("fourth") || printed.contains("runs] no sender"), printed);
        // 14 plus a kill gives 15, which only the second key lists.
        printed = run("cmd console /fokillstreakadmin set Steve 14 current", "kill Steve Bob");
        assertShows(printed, "[console runs] second 15");
        assertFalse(printed.contains("first"), printed);
    }

    @Test
    void milestoneBroadcastsReachEveryoneUnlessDisabled() throws Exception {
        // Streak 4 plus a kill reaches the milestone 5, which is broadcast. The next kill reaches
        // 6 and stays silent.
        run("join Steve", "join Alex", "join Bob", "join Cy", "cmd console /fokillstreakadmin set Steve 4 current");
        assertShows(run("kill Steve Alex"), "[broadcast] FoKillstreak » Steve reached a kill streak of 5!");
        assertFalse(run("kill Steve Bob").contains("[broadcast]"));
        edit("config.yml", "broadcasts:\n  enabled: true", "broadcasts:\n  enabled: false");
        // With broadcasts disabled, reaching 5 again is silent.
        assertFalse(run("cmd console /fokillstreakadmin set Steve 4 current", "kill Steve Cy").contains("[broadcast]"));
    }

    @Test
    void placeholdersGiveStreakBestAndRankBlankWhenUnranked() {
        // Steve keeps best 3 while his current streak resets on death. Alex's one kill ranks him
        // #1, so rank follows the current streak.
        run("join Steve", "join Alex", "cmd console /fokillstreakadmin set Steve 3 best", "kill Alex Steve");
        assertEquals("1 1 1", papi("Alex", "%fokillstreak_killstreak% %fokillstreak_best% %fokillstreak_rank%"));
        // Steve's current 0 leaves his rank blank rather than 0, and an unknown placeholder stays
        // as typed.
        assertEquals("0 3  %fokillstreak_other%", papi("Steve", "%fokillstreak_killstreak% %fokillstreak_best% %fokillstreak_rank% %fokillstreak_other%"));
    }

    @Test
    void leaderboardOrdersByValueThenNameAndPadsToTen() {
        // Alice and bob tie at 7, so Alice comes first by name. Setting current does not raise
        // best, so only cy's 9 appears in the best list.
        String printed = run("join Steve", "join bob", "join Alice", "join cy", "cmd console /fokillstreakadmin set bob 7 current",
                "cmd console /fokillstreakadmin set Alice 7 current", "cmd console /fokillstreakadmin set cy 3 current",
                "cmd console /fokillstreakadmin set cy 9 best", "cmd Alice /killstreak");
        assertShows(printed, "[Alice sees inventory] Killstreak Leaderboard",
                "11: Current Killstreak | #1 Alice - 7 | #2 bob - 7 | #3 cy - 3 | #4 Empty | #5 Empty | #6 Empty | #7 Empty"
                        + " | #8 Empty | #9 Empty | #10 Empty |  | Your position: #1 (7)",
                "15: Best Killstreak | #1 cy - 9 | #2 Empty");
    }
}
