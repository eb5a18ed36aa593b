/*
 * Keeps one player's state in static fields, so one set of values serves every caller, and opening
 * a file replaces the previous one. The playback clock is kept as a start position plus the uptime
 * when it was last set. setState folds the elapsed time into clockStart before changing state, so
 * pausing keeps the position. A notification is posted only when a file is loaded and the state
 * really changes; initWithContentURL sets Initializing without posting one. seek moves the clock
 * but leaves the state as it is.
 */
package standins;

import android.os.SystemClock;
import android.view.Surface;

import com.lorvatia.atkplayer.ffplayer.FFPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the native FFmpeg player engine (libffplayer) behind FFPlayer's natives: it renders
 * and decodes nothing. A stand-in media file is a text file of key=value lines: duration (seconds),
 * width, height, audio and subtitle (comma-separated stream names). It keeps one player's state and
 * posts FFPlayer.javaPostNotification as the engine does; every call is printed on one line and
 * kept in {@link #calls}.
 */
@Implements(FFPlayer.class)
public class ShadowFFPlayer {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private static Properties media;
    private static int state = FFPlayer.FFPlaybackStateUnknown;
    private static double clockStart;
    private static long clockSince;
    private static int audioIndex;
    private static int subtitleIndex;
    private static boolean hwAcc;

    /** The natives' library is not loaded: this class stands in for it. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** The file's key=value lines, or null when it cannot be opened. */
    static Properties readMedia(String path) {
        Properties p = new Properties();
        try (Reader r = new FileReader(new File(path))) {
            p.load(r);
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    static int intOf(Properties p, String key) {
        return (int) Double.parseDouble(p.getProperty(key, "0"));
    }

    private static String[] streams(String key) {
        String s = media == null ? "" : media.getProperty(key, "").trim();
        return s.isEmpty() ? new String[0] : s.split("\\s*,\\s*");
    }

    private static void call(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            sb.append(i > 0 ? ", " : "").append(args[i]);
        String line = sb.append(')').toString();
        calls.add(line);
        System.out.println("FFPlayer." + line);
    }

    private static boolean open(String path) {
        media = readMedia(path);
        clockStart = 0;
        clockSince = SystemClock.uptimeMillis();
        audioIndex = streams("audio").length > 0 ? 0 : -1;
        subtitleIndex = streams("subtitle").length > 0 ? 0 : -1;
        return media != null;
    }

    private static void setState(int newState) {
        if (media == null || state == newState)
            return;
        clockStart = clock();
        clockSince = SystemClock.uptimeMillis();
        state = newState;
        FFPlayer.javaPostNotification(FFPlayer.FFPlayerDidPlaybackStateChangeNotification, state, 0, 0);
    }

    @Implementation
    protected static boolean initWithContentURL(String file_path) {
        call("initWithContentURL", file_path);
        state = FFPlayer.FFPlaybackStateInitializing;
        if (!open(file_path))
            return false;
        FFPlayer.javaPostNotification(FFPlayer.FFPlayerWillLoadFileInitializeNotification, 0, 0, 0);
        return true;
    }

    @Implementation
    protected static void setContentURL(String file_path) {
        call("setContentURL", file_path);
        open(file_path);
    }

    @Implementation
    protected static void prepareToPlay() {
        call("prepareToPlay");
        if (media == null)
            return;
        FFPlayer.javaPostNotification(FFPlayer.FFPlayerVideoSizeAvailableNotification, hwAcc ? 1 : 0,
                intOf(media, "width"), intOf(media, "height"));
        FFPlayer.javaPostNotification(FFPlayer.FFPlayerReadyToPlayNotification, 0, 0, 0);
        setState(FFPlayer.FFPlaybackStatePlaying);
    }

    @Implementation
    protected static void play() {
        call("play");
        setState(FFPlayer.FFPlaybackStatePlaying);
    }

    @Implementation
    protected static void pause() {
        call("pause");
        setState(FFPlayer.FFPlaybackStatePaused);
    }

    @Implementation
    protected static void pauseForSeek() {
        call("pauseForSeek");
        setState(FFPlayer.FFPlaybackStatePaused);
    }

    @Implementation
    protected static void stop() {
        call("stop");
        setState(FFPlayer.FFPlaybackStateStopped);
    }

    @Implementation
    protected static void closePlayer() {
        call("closePlayer");
        setState(FFPlayer.FFPlaybackStateStopped);
    }

    @Implementation
    protected static void becomeActive() {
        call("becomeActive");
        if (state == FFPlayer.FFPlaybackStateInterrupted)
            setState(FFPlayer.FFPlaybackStatePlaying);
    }

    @Implementation
    protected static void resignActive() {
        call("resignActive");
        if (state == FFPlayer.FFPlaybackStatePlaying)
            setState(FFPlayer.FFPlaybackStateInterrupted);
    }

    /** Seconds: the clock runs while playing and stops at the file's duration. */
    private static double clock() {
        double t = clockStart;
        if (state == FFPlayer.FFPlaybackStatePlaying)
            t += (SystemClock.uptimeMillis() - clockSince) / 1000.0;
        return Math.min(t, duration());
    }

    private static double duration() {
        return media == null ? 0 : Double.parseDouble(media.getProperty("duration", "0"));
    }

    @Implementation
    protected static double getCurrentTime() {
        call("getCurrentTime");
        return clock();
    }

    @Implementation
    protected static double getDuration() {
        call("getDuration");
        return duration();
    }

    @Implementation
    protected static void seek(double time) {
        call("seek", time);
        clockStart = time;
        clockSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected static void setInitialPlaybackTime(double time) {
        call("setInitialPlaybackTime", time);
        clockStart = time;
    }

    @Implementation
    protected static int getPlaybackState() {
        call("getPlaybackState");
        return state;
    }

    @Implementation
    protected static void createDisplayWindow(Surface surface) {
        call("createDisplayWindow");
    }

    @Implementation
    protected static void destroyDisplayWindow() {
        call("destroyDisplayWindow");
    }

    @Implementation
    protected static void createSubtitleWindow(Surface surface) {
        call("createSubtitleWindow");
    }

    @Implementation
    protected static void destroySubtitleWindow() {
        call("destroySubtitleWindow");
    }

    @Implementation
    protected static void clearAllActions() {
        call("clearAllActions");
    }

    @Implementation
    protected static void setSubtitleDisplay(boolean enabled, String ass_text, double segment_start, int segment_width, int segment_height) {
        call("setSubtitleDisplay", enabled, ass_text, segment_start, segment_width, segment_height);
    }

    @Implementation
    protected static void setEnableHWAcc(boolean enable) {
        call("setEnableHWAcc", enable);
        hwAcc = enable;
    }

    /** A subtitle index equal to the stream count disables subtitles. */
    @Implementation
    protected static void setCurrentStreamIndex(int index, int type) {
        call("setCurrentStreamIndex", index, type);
        if (type == FFPlayer.AVMEDIA_TYPE_AUDIO)
            audioIndex = index;
        else if (type == FFPlayer.AVMEDIA_TYPE_SUBTITLE)
            subtitleIndex = index >= streams("subtitle").length ? -1 : index;
    }

    @Implementation
    protected static int getCurrentStreamIndex(int type) {
        call("getCurrentStreamIndex", type);
        return type == FFPlayer.AVMEDIA_TYPE_AUDIO ? audioIndex : type == FFPlayer.AVMEDIA_TYPE_SUBTITLE ? subtitleIndex : -1;
    }

    @Implementation
    protected static String[] getAvailableStreamIndex(int type) {
        call("getAvailableStreamIndex", type);
        return streams(type == FFPlayer.AVMEDIA_TYPE_AUDIO ? "audio" : type == FFPlayer.AVMEDIA_TYPE_SUBTITLE ? "subtitle" : "");
    }
}
