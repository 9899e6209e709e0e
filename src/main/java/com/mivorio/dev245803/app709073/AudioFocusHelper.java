/*
 * Requests and abandons music-stream audio focus through the system AudioManager, and turns
 * focus-change callbacks into FocusListener calls. The helper registers itself as the change
 * listener, so focus must be abandoned through the same instance that requested it.
 */
package com.mivorio.dev245803.app709073;

import android.content.Context;
import android.media.AudioManager;

public final class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    AudioManager audioManager;
    FocusListener listener;

    public AudioFocusHelper(Context context, FocusListener listener) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * focusMode is the duration hint, such as AUDIOFOCUS_GAIN or AUDIOFOCUS_GAIN_TRANSIENT. The
     * method returns true only when the request is granted.
     */
    public final boolean requestFocus(int focusMode) {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, focusMode);
    }

    public final boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        if (listener != null) {
            // A duckable transient loss reports canDuck as true, and a full or plain transient
            // loss reports false. Codes not listed, such as transient gains, are ignored.
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onFocusGained();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onFocusLost(true);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onFocusLost(false);
                    break;
            }
        }
    }
}
