package com.mivorio.dev245803.app709073;

import android.media.MediaPlayer;

// The commands the player takes for the source it holds: a live stream cannot seek.
public class PlaybackController {
    public enum Command { SEEK_TO }

    private final MediaPlayer player;
    private final boolean live;

    PlaybackController(MediaPlayer player, boolean live) {
        this.player = player;
        this.live = live;
    }

    public boolean supports(Command command) {
        return command != Command.SEEK_TO || !live;
    }

    public void seekTo(int ms) {
        player.seekTo(ms);
    }
}
