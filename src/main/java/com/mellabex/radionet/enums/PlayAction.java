/*
 * Commands handed to PlayerUi.handlePlayerAction, each with a stored number for code that needs an
 * int.
 */
package com.mellabex.radionet.enums;

/**
 * The numbers are fixed per constant through getValue, independent of ordinal.
 */
public enum PlayAction {
    PlayNew(0), Pause(1), Stop_(2), BeginPlay(3);

    final int value;
    PlayAction(int i) {
        this.value = i;
    }
    public int getValue() {
        return value;
    }
}
