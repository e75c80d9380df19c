package com.afollestad.materialdialogs;

/**
 * Stand-in for the material-dialogs library's Theme, which no package registry serves: picks the
 * dark or light colours of a MaterialDialog (background, title and buttons, content text).
 */
public enum Theme {
    LIGHT(0xFFFFFFFF, 0xDE000000, 0x8A000000),
    DARK(0xFF424242, 0xFFFFFFFF, 0xB3FFFFFF);

    final int backgroundColor;
    final int primaryTextColor;
    final int secondaryTextColor;

    Theme(int backgroundColor, int primaryTextColor, int secondaryTextColor) {
        this.backgroundColor = backgroundColor;
        this.primaryTextColor = primaryTextColor;
        this.secondaryTextColor = secondaryTextColor;
    }
}
