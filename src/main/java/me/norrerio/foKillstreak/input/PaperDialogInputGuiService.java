/*
 * Shows a Paper native dialog with one text field and confirm and cancel buttons, and falls back
 * to another input service on failure. Dialog text comes from the dialog config named by the
 * request, and non-blank request fields override it. Button clicks and the showDialog call are
 * moved onto the main thread with the scheduler. The first failure while building or showing sets
 * a shared flag, after which every request, for any player, goes straight to the fallback.
 */
package me.norrerio.foKillstreak.input;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.List;

import me.norrerio.foKillstreak.FoKillstreak;
import me.norrerio.foKillstreak.config.DialogConfigService;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.format.TextColor;

import org.bukkit.entity.Player;

public final class PaperDialogInputGuiService implements InputGuiService {

    /**
     * Key under which the text field is registered and later read back from the dialog view on
     * confirm.
     */
    private static final String INPUT_KEY = "value";

    private final FoKillstreak plugin;
    private final DialogConfigService dialogs;
    private final InputGuiService fallback;
    /**
     * Once set to true it is never reset in this class, so one failure switches this instance to
     * chat input for good.
     */
    private volatile boolean nativeDisabled;

    public PaperDialogInputGuiService(FoKillstreak plugin, DialogConfigService dialogs, InputGuiService fallback) {
        this.plugin = plugin;
        this.dialogs = dialogs;
        this.fallback = fallback;
    }

    @Override
    public void openText(Player player, InputRequest request, InputSubmitHandler onSubmit, Runnable onCancel) {
        if (nativeDisabled) {
            fallback.openText(player, request, onSubmit, onCancel);
            return;
        }

        try {
            DialogConfigService.DialogText text = merge(dialogs.text(request.dialogFile()), request);
            // The text field is 300 wide, with a visible label, the merged placeholder as its
            // initial text and the configured max length. Escape closing is disabled, so the
            // player must press confirm or cancel. Each button callback is single-use.
            Dialog dialog = Dialog.create(builder -> builder.empty()
                    .base(DialogBase.builder(theme(text.title()))
                            .body(List.of(DialogBody.plainMessage(muted(text.body()))))
                            .inputs(List.of(DialogInput.text(INPUT_KEY, 300, theme(text.fieldLabel()), true, text.placeholder(), text.maxLength(), null)))
                            .canCloseWithEscape(false)
                            .build())
                    .type(DialogType.confirmation(
                            ActionButton.create(good(text.confirm()), muted("Save value."), 120,
                                    DialogAction.customClick((view, audience) -> {
                                        // Only a player can submit. A missing value becomes an
                                        // empty string, otherwise the value is trimmed before
                                        // onSubmit runs on the main thread.
                                        if (audience instanceof Player target) {
                                            String value = view.getText(INPUT_KEY);
                                            plugin.getServer().getScheduler().runTask(plugin, () -> onSubmit.handle(target, value == null ? "" : value.trim()));
                                        }
                                    }, ClickCallback.Options.builder()
                                            .uses(1)
                                            .lifetime(ClickCallback.DEFAULT_LIFETIME)
                                            .build())),
                            ActionButton.create(bad(text.cancel()), muted("Cancel input."), 120,
                                    DialogAction.customClick((view, audience) -> {
                                        if (audience instanceof Player) {
                                            plugin.getServer().getScheduler().runTask(plugin, onCancel);
                                        }
                                    }, ClickCallback.Options.builder()
                                            .uses(1)
                                            .lifetime(ClickCallback.DEFAULT_LIFETIME)
                                            .build()))))
            );

            // The inventory closes now and the dialog is shown on a later tick. If the player has
            // left by then, nothing is shown and neither callback ever runs.
            player.closeInventory();
            plugin.getServer().getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) {
                    return;
                }
                try {
                    player.showDialog(dialog);
                } catch (RuntimeException | LinkageError exception) {
                    fallbackAfterFailure(player, request, onSubmit, onCancel, exception);
                }
            });
        } catch (RuntimeException | LinkageError exception) {
            fallbackAfterFailure(player, request, onSubmit, onCancel, exception);
        }
    }

    @Override
    public boolean usesNativeDialogs() {
        return !nativeDisabled;
    }

    /**
     * Request values win unless they are null or blank. Confirm and cancel labels and the max
     * length always come from config. For example, a null request title with config title "Set
     * value" yields "Set value".
     */
    private DialogConfigService.DialogText merge(DialogConfigService.DialogText defaults, InputRequest request) {
        return new DialogConfigService.DialogText(
                first(request.title(), defaults.title()),
                first(request.body(), defaults.body()),
                first(request.fieldLabel(), defaults.fieldLabel()),
                first(request.initialValue(), defaults.placeholder()),
                defaults.confirm(),
                defaults.cancel(),
                defaults.maxLength()
        );
    }

    /**
     * Returns fallback for a null, empty or whitespace-only value.
     */
    private String first(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private Component theme(String text) {
        return Component.text(text, TextColor.color(0x03FC88));
    }

    private Component muted(String text) {
        return Component.text(text, TextColor.color(0xA7B8B0));
    }

    private Component good(String text) {
        return Component.text(text, TextColor.color(0x3ECF8E));
    }

    private Component bad(String text) {
        return Component.text(text, TextColor.color(0xFF5D73));
    }

    /**
     * Only the first failure logs a warning. Every failure, including the first, hands this
     * request to the fallback, so the player still gets a prompt.
     */
    private void fallbackAfterFailure(Player player, InputRequest request, InputSubmitHandler onSubmit, Runnable onCancel, Throwable exception) {
        if (!nativeDisabled) {
            nativeDisabled = true;
            plugin.getLogger().warning("Native dialogs failed at runtime; using chat input fallback: " + exception.getMessage());
        }
        fallback.openText(player, request, onSubmit, onCancel);
    }
}
