/*
 * Links three style constants to the fixed numbers 0, 1 and 2. fromIndex and toListIndex convert
 * both ways and round-trip for every constant, while an out-of-range number collapses to
 * CustomStyle.
 */
package com.mellabex.radionet.enums;

public enum IndexMapper {
    MediaStyle(0),
    BigTextStyle(1),
    CustomStyle(2);

    final int value;
    IndexMapper(int i) {
        this.value = i;
    }

    /**
     * Any value other than 0 or 1, including negatives, maps to CustomStyle.
     */
    public static IndexMapper fromIndex(int index) {
        switch (index) {
            case 0:
                return MediaStyle;
            case 1:
                return BigTextStyle;
        }
        return CustomStyle;
    }
    /**
     * Returns the same numbers as getValue; both must stay in step with the constructor arguments.
     */
    public static int toListIndex(IndexMapper kind) {
        switch (kind) {
            case MediaStyle:
                return 0;
            case BigTextStyle:
                return 1;
        }
        // Reached only for CustomStyle, since the switch covers the other two constants.
        return 2;
    }
    public int getValue() {
        return value;
    }
}
