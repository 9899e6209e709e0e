package com.mivorio.dev245803.app709073;

// The styleable arrays some custom views read by index
final class AppResources {

    static final class Styleable {
        static final int[] SlidingPanel = R.styleable.SlidingPanel;
        static final int[] TintableImageView = R.styleable.TintableImageView;
    }

    // The design library's scrim attribute (insetForeground), shared by the three ScrimInsets layouts
    static final class StyleableHolder {
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;
    }
}
