package com.mivorio.dev245803.app709073;

import java.util.Arrays;

final class HashCodeUtils {

    // Combines a running hash with the hash of an array's elements
    static int hash(int seed, Object[] values) {
        return 37 * seed + Arrays.hashCode(values);
    }
}
