/*
 * Stand-in for the ExoPlayerFactory that ExoPlayer 2.11 had (dropped after 2.11): hands on to
 * 2.14.2's SimpleExoPlayer.Builder. The app builds and drives its players on worker threads, as
 * 2.11 allowed, while 2.14.2 wants every call on the player's application looper (here the main
 * one, as for a thread without a looper). So the player is built there, and the calls the app makes
 * from other threads (prepare, setPlayWhenReady, addListener, release) are posted there in the order
 * they are made.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector,
                                                    LoadControl loadControl) {
        SimpleExoPlayer.Builder builder = new SimpleExoPlayer.Builder(context)
                .setTrackSelector(trackSelector)
                .setLoadControl(loadControl);
        return onLooper(Looper.getMainLooper(), () -> new LooperPlayer(builder));
    }

    /** Runs the call on the looper's thread, waiting for its result. */
    static <T> T onLooper(Looper looper, Callable<T> call) {
        try {
            if (looper == Looper.myLooper()) {
                return call.call();
            }
            FutureTask<T> task = new FutureTask<>(call);
            new Handler(looper).post(task);
            return task.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the call on the looper's thread: at once there, else posted after the earlier ones. */
    static void onLooper(Looper looper, Runnable call) {
        if (looper == Looper.myLooper()) {
            call.run();
        } else {
            new Handler(looper).post(call);
        }
    }

    static final class LooperPlayer extends SimpleExoPlayer {

        LooperPlayer(Builder builder) {
            super(builder);
        }

        @Override
        public void prepare(MediaSource mediaSource) {
            onLooper(getApplicationLooper(), () -> super.prepare(mediaSource));
        }

        @Override
        public void setPlayWhenReady(boolean playWhenReady) {
            onLooper(getApplicationLooper(), () -> super.setPlayWhenReady(playWhenReady));
        }

        @Override
        public void addListener(Player.EventListener listener) {
            onLooper(getApplicationLooper(), () -> super.addListener(listener));
        }

        @Override
        public void release() {
            onLooper(getApplicationLooper(), () -> super.release());
        }
    }
}
