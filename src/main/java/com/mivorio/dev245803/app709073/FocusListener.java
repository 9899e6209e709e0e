/*
 * Callbacks for focus gain and loss; canDuck marks a loss that allows ducking.
 */
package com.mivorio.dev245803.app709073;

public interface FocusListener {
    void onFocusGained();

    void onFocusLost(boolean canDuck);
}
