package com.mellabex.radionet.enums;

/**
 * The numbers are fixed per constant through getValue, independent of ordinal.
 */
public enum PlayerActionEnum {
    PlayNew(0), Pause(1), Stop_(2), BeginPlay(3);

    final int value;
    PlayerActionEnum(int i) {
        this.value = i;
    }
    public int getValue() {
        return value;
    }
}
