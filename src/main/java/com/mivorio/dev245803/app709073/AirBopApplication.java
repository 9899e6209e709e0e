package com.mivorio.dev245803.app709073;

import android.app.Application;

// The app's base Application; MivorioApplication adds the start-up work
public class AirBopApplication extends Application {
}
