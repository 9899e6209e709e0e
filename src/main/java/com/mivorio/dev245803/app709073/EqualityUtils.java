/*
 * Compares two ints by value; areEqual(3, 3) is true.
 */
package com.mivorio.dev245803.app709073;

final class EqualityUtils {

    static boolean areEqual(int a, int b) {
        return a == b;
    }
}
