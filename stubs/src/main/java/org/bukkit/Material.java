// Stand-in for the Paper server API (not the real one): the item types the plugin names.
package org.bukkit;

import java.util.Locale;

public enum Material {
    ARROW,
    BARRIER,
    CHEST,
    CLOCK,
    COMMAND_BLOCK,
    COMPASS,
    DIAMOND_SWORD,
    EMERALD,
    GRAY_STAINED_GLASS_PANE,
    LAVA_BUCKET,
    LIGHT_GRAY_STAINED_GLASS_PANE,
    LIME_DYE,
    LIME_WOOL,
    MILK_BUCKET,
    NETHER_STAR,
    PAPER,
    PLAYER_HEAD,
    RED_DYE,
    RED_WOOL,
    REPEATER;

    /** Null when no material has that name. */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
