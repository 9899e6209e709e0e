package com.mivorio.dev245803.app709073;

public final class Singleton {
    private Singleton() {
    }

    // Holds the single instance, created on first access of this class.
    static final class Holder {
        public static final Singleton instance = new Singleton();
    }
}
