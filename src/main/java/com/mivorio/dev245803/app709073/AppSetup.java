package com.mivorio.dev245803.app709073;

// Start-up step MivorioApplication runs after analytics. Nothing in the app needs setting up here yet.
final class AppSetup {

    static void init() {
    }
}
