package com.mivorio.dev245803.app709073;

// When InterstitialHelperBase runs the action it is given along with an ad to show.
interface PendingActionTiming {
    int BEFORE_SHOW = 0;
    int ON_SHOW = 1;
    int ON_CLOSE = 2;
    int ON_CLOSE_OR_FAIL = 3;
}
