/*
 * Robolectric tests open FFPlayerActivity over a three-item list of small text media files and
 * check the calls it makes on the engine, which ShadowFFPlayer records into a static list. play()
 * builds the activity with the list and index extras, then advances the main looper 500 ms so the
 * delayed init runs. actions() drains the recorded calls except getters, so each assertion sees
 * only the calls made since the previous drain. Preferences are written with setting() before
 * play(), because the player reads them at init.
 */
package com.lorvatia.atkplayer.ffplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvatia.atkplayer.R;
import com.lorvatia.atkplayer.videomanagement.MovieItem;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standins.ShadowFFPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Passed as an intent extra; the ArrayList goes through the Serializable putExtra overload.
     */
    private ArrayList<MovieItem> items = new ArrayList<MovieItem>();

    /** multi: two audio and two subtitle streams; single: one audio stream, no subtitles. */
    @Before
    public void mediaFiles() throws Exception {
        // 5025 s is 1 h 23 min 45 s. The audio and subtitle names become streams 0 and 1 in order,
        // so Japanese and French are both index 1.
        item("multi.mkv", "duration=5025\nwidth=640\nheight=480\naudio=English,Japanese\nsubtitle=English,French\n");
        item("single.mp4", "duration=95\nwidth=1280\nheight=720\naudio=Mono\n");
        // third.avi makes three items, so Prev from index 0 wraps to 2 rather than 1.
        item("third.avi", "duration=60\nwidth=320\nheight=240\n");
        // calls is static and outlives each test, so it is cleared before every test.
        ShadowFFPlayer.calls.clear();
    }

    private void item(String name, String info) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), info.getBytes("UTF-8"));
        items.add(new MovieItem(f.getPath(), f.length(), 0, "", "", "", 0, 0, false));
    }

    /**
     * commit writes synchronously, so the player sees the value at its next init; list preferences
     * take strings and the hardware checkbox a boolean.
     */
    private static void setting(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        e.commit();
    }

    /** Opens the player the way SearchActivity does, and lets its 500 ms init run. */
    private FFPlayerActivity play(int index) {
        Intent it = new Intent(RuntimeEnvironment.getApplication(), FFPlayerActivity.class);
        it.putExtra("MovieItemArray", items);
        it.putExtra("MovieItemIndex", index);
        FFPlayerActivity a = Robolectric.buildActivity(FFPlayerActivity.class, it).setup().get();
        // idleFor advances the looper's clock by 500 ms, running the init the player posts with
        // that delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return a;
    }

    /** The engine's calls since the last clear, without its getters. */
    private static List<String> actions() {
        List<String> r = new ArrayList<String>();
        // A Collections.synchronizedList must have its lock held while iterating, because calls
        // can be added from the player's timer.
        synchronized (ShadowFFPlayer.calls) {
            for (String c : ShadowFFPlayer.calls)
                if (!c.startsWith("get"))
                    r.add(c);
        }
        // Clearing makes the next actions() return only newer calls.
        ShadowFFPlayer.calls.clear();
        return r;
    }

    private String path(int index) {
        return items.get(index).getName();
    }

    /** Lets the player's 150 ms timer run and what it posted. */
    private static void tick() throws InterruptedException {
        // The timer runs on real time, not on the looper's clock, so the test sleeps past two 150
        // ms periods and then idles the looper to apply what the timer posted.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playbackInitialisesPreparesAndShowsTheEngineTime() throws Exception {
        FFPlayerActivity a = play(0);
        // Init order: open the URL, apply the preferences (hardware decoding off, start at 0,
        // subtitle display from the default indices), then prepare.
        assertEquals(List.of("initWithContentURL(" + path(0) + ")", "setEnableHWAcc(false)", "setInitialPlaybackTime(0.0)",
                "setSubtitleDisplay(true, UTF-8, 7.0, 16777215, 0)", "prepareToPlay()"), actions());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.progressBarLoading).getVisibility());

        // Moves the looper clock on by 65 s, which the engine's reported time is expected to
        // follow; tick() then refreshes the labels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        tick();
        // 65 s shows as minutes and seconds with no hour field, while 5025 s needs hours:
        // "01:23:45".
        assertEquals("01:05", ((TextView) a.findViewById(R.id.textViewCurrentTime)).getText().toString());
        assertEquals("01:23:45", ((TextView) a.findViewById(R.id.textViewDuration)).getText().toString());
        SeekBar bar = a.findViewById(R.id.playbackSeekBar);
        // The maximum is the duration in milliseconds, 5025 × 1000; any progress from 65000 to
        // 65999 divides down to 65.
        assertEquals(5025000, bar.getMax());
        assertEquals(65, bar.getProgress() / 1000);
    }

    @Test
    public void playButtonPausesAndPlays() {
        FFPlayerActivity a = play(0);
        actions();
        ImageButton btn = a.findViewById(R.id.btnPlay);
        // Each click makes one engine call: pausing swaps the icon to play, and playing swaps it
        // back to pause.
        btn.performClick();
        assertEquals(List.of("pause()"), actions());
        assertEquals(FFPlayer.FFPlaybackStatePaused, FFPlayer.getPlaybackState());
        assertEquals(R.drawable.play, shadowOf(btn.getDrawable()).getCreatedFromResId());
        btn.performClick();
        assertEquals(List.of("play()"), actions());
        assertEquals(R.drawable.pause, shadowOf(btn.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void draggingTheSeekBarSeeksTheEngine() {
        FFPlayerActivity a = play(0);
        actions();
        SeekBar bar = a.findViewById(R.id.playbackSeekBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // Starting a drag pauses for the seek; moving the bar only updates the time label, with no
        // engine call.
        l.onStartTrackingTouch(bar);
        bar.setMax(5025000);
        // 83500 ms is 83.5 s, and the label truncates it to 83 s, shown as "01:23".
        bar.setProgress(83500);
        l.onProgressChanged(bar, 83500, true);
        assertEquals("01:23", ((TextView) a.findViewById(R.id.textViewCurrentTime)).getText().toString());
        l.onStopTrackingTouch(bar);
        // Releasing the bar clears queued actions, seeks in seconds (83500 / 1000 = 83.5) and
        // resumes.
        assertEquals(List.of("pauseForSeek()", "clearAllActions()", "seek(83.5)", "play()"), actions());
        assertEquals(83.5, FFPlayer.getCurrentTime(), 0.001);
    }

    @Test
    public void prevAndNextSwitchToTheNeighbourWrappingAtBothEnds() {
        FFPlayerActivity a = play(0);
        actions();
        a.findViewById(R.id.btnPrev).performClick();
        // Prev from index 0 wraps to the last item, 2. Switching stops the engine, loads the new
        // URL, reapplies the preferences and plays without a second prepare.
        assertEquals(List.of("stop()", "setContentURL(" + path(2) + ")", "setEnableHWAcc(false)", "setInitialPlaybackTime(0.0)",
                "setSubtitleDisplay(true, UTF-8, 7.0, 16777215, 0)", "play()"), actions());
        a.findViewById(R.id.btnNext).performClick();
        assertTrue(actions().contains("setContentURL(" + path(0) + ")"));
        // Next from 2 wrapped to 0, and from 0 it goes to 1.
        a.findViewById(R.id.btnNext).performClick();
        assertTrue(actions().contains("setContentURL(" + path(1) + ")"));
        assertEquals(FFPlayer.FFPlaybackStatePlaying, FFPlayer.getPlaybackState());
    }

    @Test
    public void tapTogglesTheControlsAndIdleHidesThem() throws Exception {
        FFPlayerActivity a = play(0);
        View nav = a.findViewById(R.id.navBarLayout);
        View pp = a.findViewById(R.id.ppLayout);
        View video = a.findViewById(R.id.surfaceView);
        // The centre of the video surface lies outside both control bars.
        float x = video.getWidth() / 2f, y = video.getHeight() / 2f;
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0);
        // The controls start visible, so the first tap hides them and the second shows them again.
        video.dispatchTouchEvent(up);
        assertEquals(View.INVISIBLE, nav.getVisibility());
        assertEquals(View.INVISIBLE, pp.getVisibility());
        video.dispatchTouchEvent(up);
        assertEquals(View.VISIBLE, nav.getVisibility());

        // A tap inside a control bar keeps them.
        video.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pp.getX() + 1, pp.getY() + 1, 0));
        assertEquals(View.VISIBLE, pp.getVisibility());

        // The idle hide runs on real time, so the test sleeps 5.4 s and then idles the looper to
        // apply the hide.
        Thread.sleep(5400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, nav.getVisibility());
        assertEquals(View.INVISIBLE, pp.getVisibility());
    }

    private RadioGroup openChooser(FFPlayerActivity a, int button) {
        a.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The chooser's custom view is a ScrollView whose first child is the RadioGroup; the radio
        // ids equal the stream indices.
        return (RadioGroup) ((ScrollView) shadowOf(dialog).getView()).getChildAt(0);
    }

    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the OK handler posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioChooserSwitchesTheStream() {
        FFPlayerActivity a = play(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnAudioChange).getVisibility());
        RadioGroup group = openChooser(a, R.id.btnAudioChange);
        // Id 0 is checked because stream 0 plays first.
        assertEquals(0, group.getCheckedRadioButtonId());
        assertEquals("Japanese", ((RadioButton) group.findViewById(1)).getText().toString());
        group.check(1);
        ok();
        assertEquals(1, FFPlayer.getCurrentStreamIndex(FFPlayer.AVMEDIA_TYPE_AUDIO));

        FFPlayerActivity b = play(1);
        // With one audio stream and no subtitles, neither chooser button is shown.
        assertEquals(View.INVISIBLE, b.findViewById(R.id.btnAudioChange).getVisibility());
        assertEquals(View.INVISIBLE, b.findViewById(R.id.btnSubtitleChange).getVisibility());
    }

    @Test
    public void subtitleChooserSwitchesOrDisables() {
        FFPlayerActivity a = play(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnSubtitleChange).getVisibility());
        RadioGroup group = openChooser(a, R.id.btnSubtitleChange);
        // "Disable" follows the two subtitle streams at id 2; choosing it sets the index to -1.
        assertEquals("Disable", ((RadioButton) group.findViewById(2)).getText().toString());
        group.check(1);
        ok();
        assertEquals(1, FFPlayer.getCurrentStreamIndex(FFPlayer.AVMEDIA_TYPE_SUBTITLE));
        group = openChooser(a, R.id.btnSubtitleChange);
        // Reopening the chooser checks the stream now in use.
        assertEquals(1, group.getCheckedRadioButtonId());
        group.check(2);
        ok();
        assertEquals(-1, FFPlayer.getCurrentStreamIndex(FFPlayer.AVMEDIA_TYPE_SUBTITLE));
    }

    @Test
    public void resumesWhereEachVideoWasLeftUnlessSetToTheBeginning() {
        // "0" resumes each video at its saved stop time; "1", the default seen in LibraryTest,
        // always starts from 0.
        setting("start_playing_at", "0");
        FFPlayerActivity a = play(0);
        // Moves the engine's time to 42 s before leaving item 0.
        FFPlayer.seek(42);
        actions();
        a.findViewById(R.id.btnNext).performClick();
        // Item 1 has no saved time, so it starts at 0; going back to item 0 restores the 42 s
        // saved when switching away.
        assertTrue(actions().contains("setInitialPlaybackTime(0.0)"));
        a.findViewById(R.id.btnPrev).performClick();
        assertTrue(actions().contains("setInitialPlaybackTime(42.0)"));

        setting("start_playing_at", "1");
        actions();
        play(0);
        // With "1" the saved 42 s is ignored.
        assertTrue(actions().contains("setInitialPlaybackTime(0.0)"));
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void hardwareDecodingLetterboxesTheVideo() {
        setting("enable_hwacc_checkbox", true);
        FFPlayerActivity a = play(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) a.findViewById(R.id.surfaceView).getLayoutParams();
        // multi is 640 × 480 (4:3). Fitted to 1080 px of height it is 1080 × 4 / 3 = 1440 px wide,
        // centred with a (1920 - 1440) / 2 = 240 px left margin and no top margin.
        assertEquals(1440, lp.width);
        assertEquals(1080, lp.height);
        assertEquals(240, lp.leftMargin);
        assertEquals(0, lp.topMargin);
        // Hardware decoding shows a separate subtitle surface; software decoding hides it and
        // fills the parent.
        assertEquals(View.VISIBLE, a.findViewById(R.id.surfaceViewSubtitle).getVisibility());

        setting("enable_hwacc_checkbox", false);
        a = play(0);
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, a.findViewById(R.id.surfaceView).getLayoutParams().width);
        assertEquals(View.INVISIBLE, a.findViewById(R.id.surfaceViewSubtitle).getVisibility());
    }

    @Test
    public void backClosesTheEngineThenFinishes() throws Exception {
        FFPlayerActivity a = play(0);
        FFPlayer.seek(30);
        // Back starts closing the engine and finishes only once that is done, so the activity is
        // not finishing right away.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        // Polls for up to 100 × 20 ms = 2 s, idling the looper so the posted finish can run.
        for (int i = 0; i < 100 && !a.isFinishing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(a.isFinishing());
        assertTrue(actions().contains("closePlayer()"));
        // The 30 s stop time is saved under the item's id in "StopTimePreferences"; mode 0 is
        // MODE_PRIVATE.
        assertEquals(30f, a.getSharedPreferences("StopTimePreferences", 0).getFloat(items.get(0).getId(), 0), 0);
    }

    @Test
    public void preferenceIndexOutOfRangeSkipsOnlyTheSubtitleDisplay() {
        // sub_font_size has 5 entries, "0" to "4", so "7" is out of range: only setSubtitleDisplay
        // is skipped, and playback still starts.
        setting("sub_font_size", "7");
        play(0);
        List<String> calls = actions();
        assertFalse(calls.toString().contains("setSubtitleDisplay"));
        assertTrue(calls.contains("prepareToPlay()"));
        assertEquals(FFPlayer.FFPlaybackStatePlaying, FFPlayer.getPlaybackState());
    }
}
