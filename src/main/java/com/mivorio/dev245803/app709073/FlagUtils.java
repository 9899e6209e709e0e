/*
 * Reports whether the bit worth 8 is set; 12 gives true, 7 false.
 */
package com.mivorio.dev245803.app709073;

public final class FlagUtils {

    public static boolean hasFlag8(int value) {
        return (value & 8) != 0;
    }
}
