/*
 * Exercises the admin editor and its reward screens by clicking slots and answering dialogs or
 * chat prompts, then checks both the printed lines and the files under the plugin folder. Typed
 * input is validated before anything is saved, and each save shows at once in the redrawn screen
 * and in config.yml. The last two tests join players whose showDialog throws or whose sendMessage
 * records raw strings, to check the chat fallback and the exact colour codes of a message.
 */
package me.norrerio.foKillstreak;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.dialog.DialogLike;
import net.md_5.bungee.api.ChatColor;

import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

/** The admin editor, reward browser and editing, text input and message tokens. */
class EditorTest extends StandInTest {

    /**
     * Steve is made op because every editor action needs admin permission.
     */
    private String editor() {
        return run("join Steve", "op Steve", "cmd Steve /fokillstreakadmin editor");
    }

    @Test
    void togglesAreSavedAndShownAtOnceAndReloadAndCloseWork() throws Exception {
        editor();
        // Each toggle is enabled in the default config, so one click turns it off. The item text
        // and config.yml show the change without a reload.
        assertShows(run("click Steve 4", "click Steve 10", "click Steve 12"), "Saved PvP death resets.", "Saved milestone broadcasts.",
                "Saved same-victim cooldown.", "4: PvP-only death reset | Only a kill by a player resets a streak: disabled",
                "10: Milestone broadcasts | Broadcasts: disabled", "12: Same-victim cooldown | Cooldown: disabled");
        assertShows(read("config.yml"), "only-by-player: false", "broadcasts:\n  enabled: false", "same-victim-cooldown:\n  enabled: false");
        // Slot 22 reloads the files and reopens the editor. Slot 26 closes it, so the later click
        // on 4 finds no inventory.
        assertShows(run("click Steve 22"), "[Steve] FoKillstreak » Files reloaded.", "[Steve sees inventory] Killstreak Editor");
        assertShows(run("click Steve 26", "click Steve 4"), "[Steve] has no inventory open");
    }

    @Test
    void cooldownSecondsTakeOnlyAPositiveWholeNumber() throws Exception {
        editor();
        // 0 and abc are both refused; the value must parse as a whole number above zero.
        assertShows(run("click Steve 14", "dialog Steve confirm 0"), "Enter a whole number above 0.");
        assertShows(run("click Steve 14", "dialog Steve confirm abc"), "Enter a whole number above 0.");
        assertShows(run("click Steve 14", "dialog Steve confirm 45"), "Saved cooldown seconds.", "14: Cooldown seconds | Seconds: 45");
        assertShows(read("config.yml"), "seconds: 45");
    }

    @Test
    void milestonesAreACommaListOfPositiveNumbers() throws Exception {
        editor();
        // Items are trimmed, the duplicate 5 is dropped and the list is sorted, so 10, 5,5 saves
        // as 5, 10.
        assertShows(run("click Steve 16", "dialog Steve confirm 10, 5,5"), "Saved milestones.", "16: Milestones | Milestones: 5, 10");
        // A leading empty item, a non-number and a zero each reject the whole list.
        for (String bad : List.of(",5", "5,x", "5,0")) {
            assertShows(run("click Steve 16", "dialog Steve confirm " + bad), "Enter whole numbers above 0, separated by commas.");
        }
        // A trailing comma is accepted, unlike a leading one. The new list replaces 5, 10 instead
        // of merging with it.
        assertShows(run("click Steve 16", "dialog Steve confirm 20,30,"), "16: Milestones | Milestones: 20, 30");
        assertShows(read("config.yml"), "milestones:\n  - 20\n  - 30\n");
    }

    @Test
    void rewardBrowserPagesSearchesAndNavigates() throws Exception {
        editor();
        assertShows(run("click Steve 20"), "22: No rewards");
        // Rewards for streaks 1 to 29 are too many for one page; page one holds 28, in slots 10 to
        // 43.
        StringBuilder rewards = new StringBuilder("rewards:\n");
        for (int streak = 1; streak <= 29; streak++) {
            rewards.append("  ").append(streak).append(":\n    - {sender: console, command: say r").append(streak).append("}\n");
        }
        edit("config.yml", "rewards: {}", rewards.toString());
        // Clicking 52 and then 20 reopens the browser, so it lists the rewards loaded by the
        // edit's reload.
        assertShows(run("click Steve 52", "click Steve 20"), "10: Streak 1 | #1 | Sender: console | Command: say r1",
                "43: Streak 28 | #28", "48: Previous page | Page 1/2");
        // Previous on page 1 stays on page 1.
        assertShows(run("click Steve 48"), "10: Streak 1 | #1", "Page 1/2");
        // Next twice stops at page 2, the last, where reward 29 fills the first slot.
        assertShows(run("click Steve 50", "click Steve 50"), "10: Streak 29 | #29", "Page 2/2");
        assertShows(run("click Steve 10"), "[Steve sees inventory] Edit Reward", "14: Command | say r29");
        // The query R2 matches regardless of case: r2 and r20 to r29, eleven commands in all. So
        // streak 29 is match #11, one page is enough, and r12 is left out.
        String printed = run("click Steve 18", "click Steve 45", "dialog Steve confirm R2");
        assertShows(printed, "Searching for R2.", "10: Streak 2 | #1", "22: Streak 29 | #11", "Search: R2", "Page 1/1");
        assertFalse(printed.contains("Streak 12 |"), printed);
        // Clearing the search brings back all 29 rewards over two pages.
        assertShows(run("click Steve 46"), "Search cleared.", "Search: none", "Page 1/2");
        // Two clicks on slot 53 leave Steve with no inventory open.
        assertShows(run("click Steve 53", "click Steve 53"), "[Steve] has no inventory open");
    }

    @Test
    void addRewardAsksStreakSenderAndCommandThenRunsIt() throws Exception {
        editor();
        // Slot 49 in the browser starts a new reward by asking for its streak.
        run("join Alex", "click Steve 20", "click Steve 49");
        // Streak 0 is refused and the browser returns.
        assertShows(run("dialog Steve confirm 0"), "Enter a streak above 0.", "Killstreak Rewards");
        assertShows(run("click Steve 49", "dialog Steve confirm 1"), "[Steve sees inventory] Reward Sender");
        // The command is trimmed and a leading slash dropped, so " / " is blank and refused.
        assertShows(run("click Steve 15", "dialog Steve confirm  / "), "The command cannot be blank.", "Reward Sender");
        // Slot 15 on the sender screen picks the player, which config.yml stores as PLAYER.
        assertShows(run("click Steve 15", "dialog Steve confirm /say gg {player}"), "Reward added for streak 1.",
                "10: Streak 1 | #1 | Sender: player | Command: say gg {player}");
        // The streak key is written as the quoted string '1'.
        assertShows(read("config.yml"), "rewards:\n  '1':\n  - sender: PLAYER\n    command: say gg {player}\n");
        // At streak 1 the reward runs as Steve, with {player} filled in.
        assertShows(run("kill Steve Alex"), "[Steve runs] say gg Steve");
    }

    @Test
    void editRewardTogglesSenderChangesCommandAndDeletesAfterConfirmation() throws Exception {
        // Two rewards under one streak are numbered #1 and #2, so slot 11 opens the second one,
        // say two.
        edit("config.yml", "rewards: {}", "rewards:\n  3:\n    - {sender: console, command: say one}\n    - {sender: console, command: say two}\n");
        editor();
        assertShows(run("click Steve 20", "click Steve 11"), "Edit Reward", "14: Command | say two");
        // One click switches the sender from console to player.
        assertShows(run("click Steve 12"), "Saved reward sender.", "12: Sender | Sender: player | console [player]");
        assertShows(run("click Steve 14", "dialog Steve confirm say three"), "Saved reward command.", "14: Command | say three");
        // Delete asks first: slot 15 goes back to the reward editor, and 11 confirms.
        assertShows(run("click Steve 16"), "[Steve sees inventory] Delete Reward?", "11: Delete | Streak 3: say three");
        assertShows(run("click Steve 15"), "[Steve sees inventory] Edit Reward");
        // After the delete, streak 3 keeps only say one, which is now #1.
        assertShows(run("click Steve 16", "click Steve 11"), "Reward deleted for streak 3.", "10: Streak 3 | #1 | Sender: console | Command: say one");
        assertFalse(read("config.yml").contains("three"));
    }

    @Test
    void dialogShowsItsFileTextsAndPrefilledValueAndCancelReturns() throws Exception {
        // The changed title proves the dialog is built from dialogs/cooldown.yml, and the field is
        // prefilled with the current 60.
        edit("dialogs/cooldown.yml", "title: 'Cooldown seconds'", "title: 'Wait time'");
        editor();
        assertShows(run("click Steve 14"),
                "[Steve sees dialog] Wait time | Seconds before the same victim counts again. | Seconds: [60] | (Save) (Cancel)");
        // Cancel reopens the editor and saves nothing.
        assertShows(run("dialog Steve cancel"), "[Steve sees inventory] Killstreak Editor");
        assertShows(read("config.yml"), "seconds: 60");
    }

    @Test
    void chatPromptTakesTheNextLineStrippedOfColoursUnlessCancelled() throws Exception {
        // With native dialogs off, prompts are asked in chat.
        edit("config.yml", "native-dialogs:\n  enabled: true", "native-dialogs:\n  enabled: false");
        editor();
        assertShows(run("click Steve 14"), "[Steve] FoKillstreak » Type the cooldown in seconds, or cancel.");
        // &a and &l are stripped, leaving 45. The prompt takes the line, so it is not shown as
        // chat.
        String printed = run("chat Steve &a4&l5");
        assertShows(printed, "Saved cooldown seconds.", "14: Cooldown seconds | Seconds: 45");
        assertFalse(printed.contains("<Steve>") || printed.contains("Dialogs are not available"), printed);
        // The hex colour run is stripped, and cancel matches regardless of case.
        assertShows(run("click Steve 16", "chat Steve &x&f&f&0&0&0&0CaNcEl"), "Input cancelled.", "Killstreak Editor");
        // Once the prompt is cancelled, Steve's chat is ordinary again.
        assertShows(run("chat Steve hello"), "<Steve> hello");
        // Quitting drops a waiting prompt, so chat after rejoining is ordinary.
        assertShows(run("click Steve 14", "quit Steve", "join Steve", "chat Steve hi"), "<Steve> hi");
    }

    @Test
    void failedDialogFallsBackToChatAndWarnsOnce() throws Exception {
        // This Steve's showDialog throws, as it would on a server whose dialogs fail at runtime.
        server.join(new StandInPlayer(server, "Steve") {
            @Override
            public void showDialog(DialogLike dialog) {
                throw new IllegalStateException("no dialogs");
            }
        });
        editor();
        // The failure is logged, the player is warned, and the prompt is asked in chat.
        assertShows(run("click Steve 14"), "Native dialogs failed at runtime; using chat input fallback: no dialogs",
                "Dialogs are not available here; answer in chat instead.", "Type the cooldown in seconds");
        assertShows(run("chat Steve 30"), "Saved cooldown seconds.");
        // The next prompt goes straight to chat without repeating the warning.
        String printed = run("click Steve 16");
        assertShows(printed, "Type the milestones");
        assertFalse(printed.contains("Dialogs are not available"), printed);
    }

    @Test
    void tokensAndColoursShapeMessagesAndMissingTokensAreWrittenBack() throws Exception {
        List<String> raw = new ArrayList<>();
        // Each raw string sent to Steve is kept so that the exact legacy colour codes can be
        // compared.
        server.join(new StandInPlayer(server, "Steve") {
            @Override
            public void sendMessage(String message) {
                raw.add(message);
            }
        });
        // The edit drops the good colour, adds a star token, uses both in the reload text and
        // deletes the only-player message.
        Files.writeString(file("messages.yml"), read("messages.yml").replace("  good: '#3ecf8e'\n", "  star: '&e*'\n")
                .replace("{good}Files reloaded.", "{star}{good}&lFiles reloaded.")
                .replace("  only-player: '{prefix}{bad}Only players can use this.'\n", ""));
        run("op Steve", "cmd Steve /fokillstreakadmin reload");
        // Tokens expand in order: the prefix colours, star as &e*, then good as hex and &l as
        // bold. Good still resolves after being removed from the file.
        assertEquals(ChatColor.of("#03fc88") + "FoKillstreak " + ChatColor.DARK_GRAY + "» " + ChatColor.of("#a7b8b0")
                + ChatColor.YELLOW + "*" + ChatColor.of("#3ecf8e") + ChatColor.BOLD + "Files reloaded.", raw.get(0));
        // The removed key is written back to messages.yml, and the added star token is kept.
        assertShows(read("messages.yml"), "good: '#3ecf8e'", "star: '&e*'");
        // The deleted message falls back to its default text.
        assertShows(run("cmd console /killstreak"), "Only players can use this.");
    }
}
