// Stand-in for Paper's dialog API (not the real one): the values a player entered in a dialog.
package io.papermc.paper.dialog;

@FunctionalInterface
public interface DialogResponseView {

    String getText(String key);
}
