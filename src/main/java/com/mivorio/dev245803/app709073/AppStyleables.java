package com.mivorio.dev245803.app709073;

// The styleable array AspectRatioImageView reads by index
final class AppStyleables {

    static final class StyleableHolder {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
