/*
 * Player facade the adapter shares between audio rows: currentPath names the current track,
 * isPlaying returns false as written, and PlaybackListener receives integer playback states.
 */
package com.rentarel.li;

import android.content.Context;

public final class exoPlayer {
    public exoPlayer(Context context) {
    }

    public interface PlaybackListener {
        void onPlaybackStateChanged(int state);
    }

    public String currentPath = null;

    public final void setRepeatMode (int i){
    }

    public final void setPlayWhenReady(boolean value) {
    }

    public final boolean isPlaying() {
        return false;
    }
}
