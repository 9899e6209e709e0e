package com.mivorio.dev245803.app709073;

// Largest bitmap a hardware-accelerated canvas takes, recorded by MaxTextureSizeLinearLayout; 0 until then
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}
