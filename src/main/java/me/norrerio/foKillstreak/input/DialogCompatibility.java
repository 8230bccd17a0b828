package me.norrerio.foKillstreak.input;

/**
 * Tells whether the running server offers Paper's dialog API.
 */
public final class DialogCompatibility {

    private DialogCompatibility() {
    }

    /**
     * True when Paper's dialog class can be found, without linking it.
     */
    public static boolean serverSupportsNativeDialogs() {
        try {
            Class.forName("io.papermc.paper.dialog.Dialog", false, DialogCompatibility.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError exception) {
            return false;
        }
    }
}
