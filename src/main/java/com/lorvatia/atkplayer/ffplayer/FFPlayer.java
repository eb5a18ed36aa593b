/*
 * Java side of a native player library that is loaded when the class is first initialized. All
 * control is through static native methods, so the process has a single player and no player
 * objects. Native code reports events through javaPostNotification, which forwards some of them to
 * whichever FFPlayerActivity is held in its static singleton field. The integer constants are the
 * codes these methods use for stream types, playback states and notification IDs.
 */
package com.lorvatia.atkplayer.ffplayer;

import android.util.Log;
import android.view.Surface;

public class FFPlayer {
	
    /**
     * Stream type codes for the type argument of the stream-index methods; the value 2 is not
     * defined here.
     */
    public final static int AVMEDIA_TYPE_VIDEO = 0;
    public final static int AVMEDIA_TYPE_AUDIO = 1;
    public final static int AVMEDIA_TYPE_SUBTITLE = 3;
	
    /**
     * Playback state codes, as returned by getPlaybackState.
     */
    public final static int FFPlaybackStatePlaying = 0;
    public final static int FFPlaybackStatePaused = 1;
    public final static int FFPlaybackStateStopped = 2;
    public final static int FFPlaybackStateInterrupted = 3;
    public final static int FFPlaybackStateFastForward = 4;
    public final static int FFPlaybackStateRewind = 5;
    public final static int FFPlaybackStateFailed = 6;
    public final static int FFPlaybackStateInitializing = 7;
    public final static int FFPlaybackStateUnknown = 8;

    /**
     * Notification IDs that arrive as messageID; javaPostNotification acts on only four of them
     * and ignores the rest.
     */
    public final static int FFPlayerDidRewindNotification = 1001;
    public final static int FFPlayerDidForwardNotification = 1002;
    public final static int FFPlayerDidCloseNotification = 1003;
    public final static int FFPlayerDidPlaybackStateChangeNotification = 1004;
    public final static int FFPlayerWillPlayNewMovieNotification = 1005;
    public final static int FFPlayerDidLoadFileCompleteNotification = 1006;
    public final static int FFPlayerWillLoadFileInitializeNotification = 1007;
    public final static int FFPlayerWillWaitingForDataNotification = 1008;
    public final static int FFPlayerDidWaitingForDataNotification = 1009;
    public final static int FFPlayerVideoSizeAvailableNotification = 1010;
    public final static int FFPlayerReadyToPlayNotification = 1011;

    public static boolean hasSubtitle = false;

    static {
        // Runs once, before any native method can be called; if the library cannot be loaded,
        // class initialization throws UnsatisfiedLinkError.
        System.loadLibrary("ffplayer");
    }

    public native static void setContentURL(String file_path);
    public native static boolean initWithContentURL(String file_path);
    public native static void prepareToPlay();
    public native static double getPlayableTime();
    public native static void pauseForSeek();
    public native static void play();
    public native static void pause();
    public native static void stop();
    public native static void becomeActive();
    public native static void resignActive();
    public native static void allowVisual(boolean options);

    public native static double getCurrentTime();
    public native static double getDuration();
    public native static void closePlayer();
    public native static void seek(double time);
    public native static void setInitialPlaybackTime(double time);
    public native static int getPlaybackState();
    public native static void createDisplayWindow(Surface surface);
    public native static void destroyDisplayWindow();
    public native static void createSubtitleWindow(Surface surface);
    public native static void destroySubtitleWindow();
    public native static void clearAllActions();
    public native static void setSubtitleDisplay(boolean enabled, String ass_text, double segment_start, int segment_width, int segment_height);
    public native static void setEnableHWAcc(boolean enable);

    public native static void setCurrentStreamIndex(int index, int type);
	
    public native static int getCurrentStreamIndex(int type);
	
    public native static String[] getAvailableStreamIndex(int type);

    /**
     * Does nothing when no FFPlayerActivity singleton is set. The null check runs on the calling
     * thread, but each Runnable reads the static field again when it runs, so the activity must
     * still be set at that later moment.
     */
    public static void javaPostNotification(int messageID, int value0, int value1, int value2) {
        Log.v("FFPlayer", "javaPostNotification is call");
        if( FFPlayerActivity.singletonFFPlayerActivity != null )
        {
            switch(messageID)
            {
                // runOnUiThread runs the handler at once if already on the UI thread; otherwise it
                // queues the handler there, so the call returns before the activity handles the
                // event.
                case FFPlayerReadyToPlayNotification:
                    FFPlayerActivity.singletonFFPlayerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FFPlayerActivity.singletonFFPlayerActivity.handleReadyToPlayNotification();
                        }
                    });
                    break;
                case FFPlayerDidPlaybackStateChangeNotification:
                    FFPlayerActivity.singletonFFPlayerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FFPlayerActivity.singletonFFPlayerActivity.handlePlaybackChangeNotification();
                        }
                    });
                    break;
                case FFPlayerWillLoadFileInitializeNotification:
                    FFPlayerActivity.singletonFFPlayerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FFPlayerActivity.singletonFFPlayerActivity.handleBeginLoadFileNotification();
                        }
                    });
                    break;
                // Unlike the three cases above, this one calls the handler directly on the calling
                // thread and passes all three values through unchanged; it then continues into
                // default, which only breaks.
                case FFPlayerVideoSizeAvailableNotification:
                    FFPlayerActivity.singletonFFPlayerActivity.handleVideoSizeChangeNotification(value0, value1, value2);
                default:
                    break;
            }
        }
    }
}
