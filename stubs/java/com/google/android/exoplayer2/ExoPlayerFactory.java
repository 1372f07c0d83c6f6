/*
 * Stand-in for the ExoPlayerFactory that ExoPlayer 2.11 had (dropped after 2.11): hands on to
 * 2.14.2's SimpleExoPlayer.Builder. The app builds and drives its players on worker threads, as
 * 2.11 allowed, so the wrong-thread check is turned off. The Builder's looper is the current
 * thread's, or the main one on a thread without a looper.
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
                                                    LoadControl loadControl) {
        SimpleExoPlayer player = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl)
                .build();
        player.setThrowsWhenUsingWrongThread(false);
        return player;
    }
}
