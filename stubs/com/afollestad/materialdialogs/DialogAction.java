package com.afollestad.materialdialogs;

/**
 * Stand-in for the material-dialogs library's DialogAction, which no package registry serves:
 * names a MaterialDialog button for getActionButton.
 */
public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
