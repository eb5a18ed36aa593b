/*
 * Robolectric tests that run the app from its launcher over a temporary folder of small text
 * files, which MediaStoreProvider serves as the video store and ShadowFFPlayer reads as media
 * info. start() resets the MovieManagement singleton and logs every library notification as "name
 * info" into a shared list. It then launches MainActivity, blocks until thumbnails are finished,
 * and builds SearchActivity from the intent the launcher started. Tests drive search, playback,
 * settings and help through that screen, then check the library, the thumbnail files, the logged
 * notifications and the recorded engine calls.
 */
package com.lorvatia.atkplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorvatia.atkplayer.ffplayer.FFPlayerActivity;
import com.lorvatia.atkplayer.videomanagement.MovieItem;
import com.lorvatia.atkplayer.videomanagement.MovieManagement;
import com.lorvatia.atkplayer.videomanagement.ObservingService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standins.MediaStoreProvider;
import standins.ShadowFFPlayer;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File movies, camera, oldCamera;
    private MainActivity main;
    private Intent started;
    private SearchActivity search;
    /**
     * Written by the observers and read by the tests; synchronized so adds from a thread other
     * than the test's, which the latch wait in start() allows for, stay consistent.
     */
    private final List<String> notifications = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Writes info as UTF-8 text, so the file exists for the scan and carries the key=value lines
     * read as its media info; its length is the byte count of info.
     */
    private static File media(File folder, String name, String info) throws Exception {
        File f = new File(folder, name);
        Files.write(f.toPath(), info.getBytes("UTF-8"));
        return f;
    }

    /** Starts the app from its launcher over a fresh library, and waits until the thumbnails are made. */
    @Before
    public void start() throws Exception {
        // Movies and Camera sit at the root, and Old/Camera adds a second folder with the same
        // name, so grouping by full path can be checked.
        movies = tmp.newFolder("Movies");
        camera = tmp.newFolder("Camera");
        media(movies, "Ocean.mp4", "duration=754\nwidth=1280\nheight=720\n");
        media(movies, "Alps.mp4", "duration=3725\nwidth=1920\nheight=1080\n");
        // m2ts and vob are not in the store's extension list, so these two can reach the library
        // only through the app's own folder scan.
        media(movies, "concert.m2ts", "duration=125\nwidth=1920\nheight=1080\n");
        media(movies, "broken.vob", "duration=\\uZZZZ\n");
        media(camera, "holiday.mp4", "duration=95\nwidth=640\nheight=480\n");
        // notes.txt is not a video and is expected nowhere in the library.
        media(camera, "notes.txt", "not a video\n");
        oldCamera = tmp.newFolder("Old", "Camera");
        media(oldCamera, "beach.mp4", "duration=30\n");
        // Registered before MainActivity is built, because the launcher's loadMedia queries the
        // store.
        MediaStoreProvider.register(tmp.getRoot());

        // MovieManagement is a static singleton; clearing mMovieManagement makes the launcher
        // build a fresh one over this test's files dir instead of reusing the last test's.
        Field singleton = MovieManagement.class.getDeclaredField("mMovieManagement");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // Counted down by the finish-thumbnail notification, which follows the scan; start() waits
        // up to 20 seconds for it and fails otherwise.
        final CountDownLatch thumbnailsDone = new CountDownLatch(1);
        for (final String name : new String[] { MovieManagement.MMVideoInfoAvailableNotification,
                MovieManagement.MMDidFinishParsingVideosNotification, MovieManagement.MMNewThumbnailCreatedNotification,
                MovieManagement.MMDidFinishThumbnailNotification }) {
            // Each entry is the name, a space, then info; a null info is logged as "null" by
            // string concatenation.
            ObservingService.getObservingService().addObserver(name, (o, info) -> {
                notifications.add(name + " " + info);
                if (name.equals(MovieManagement.MMDidFinishThumbnailNotification))
                    thumbnailsDone.countDown();
            });
        }
        // setup() runs onCreate through onResume; MainActivity starts the search screen and
        // finishes within onCreate.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(thumbnailsDone.await(20, TimeUnit.SECONDS));
        started = shadowOf(main).getNextStartedActivity();
        // The search screen gets the launcher's own intent, as on a device.
        search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
    }

    private List<String> names(List<MovieItem> items) {
        List<String> r = new ArrayList<String>();
        for (MovieItem mi : items)
            r.add(mi.getFileName());
        return r;
    }

    /**
     * setQuery with submit false only filters; idling the main looper lets the posted filter
     * result reach the list before it is read.
     */
    private ListView find(String text) {
        ((SearchView) search.findViewById(R.id.searchView)).setQuery(text, false);
        shadowOf(Looper.getMainLooper()).idle();
        return search.findViewById(R.id.listViewSearchResult);
    }

    private List<String> shown(ListView list) {
        List<String> r = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            r.add(((MovieItem) list.getAdapter().getItem(i)).getFileName());
        // Sorted in String order, where capitals come first, so "Ocean.mp4" precedes "beach.mp4";
        // this keeps assertions independent of the adapter's order.
        Collections.sort(r);
        return r;
    }

    @Test
    public void launcherLoadsTheLibraryMakesThumbnailsAfterTheScanAndOpensSearch() {
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(new File(main.getFilesDir(), "thumbnails").isDirectory());
        // Exact match: the scan-finished notification is expected with info "ok", and indexOf
        // gives -1 if it never came.
        int scanned = notifications.indexOf(MovieManagement.MMDidFinishParsingVideosNotification + " ok");
        int firstThumbnail = -1;
        for (int i = 0; i < notifications.size() && firstThumbnail < 0; i++)
            if (notifications.get(i).startsWith(MovieManagement.MMNewThumbnailCreatedNotification))
                firstThumbnail = i;
        // A first thumbnail logged after the scan-finished entry shows that thumbnails start from
        // that notification; -1 for either index fails here.
        assertTrue(scanned >= 0 && firstThumbnail > scanned);
    }

    @Test
    public void searchListsFileNamesContainingTheTextIgnoringCase() {
        // An empty query lists all five library videos. "o" matches Ocean, concert and holiday but
        // not Alps or beach, and "OCEAN" still finds Ocean, so matching ignores case.
        assertEquals(List.of("Alps.mp4", "Ocean.mp4", "beach.mp4", "concert.m2ts", "holiday.mp4"), shown(find("")));
        assertEquals(List.of("Ocean.mp4", "concert.m2ts", "holiday.mp4"), shown(find("o")));
        assertEquals(List.of("Ocean.mp4"), shown(find("OCEAN")));
        assertEquals(List.of(), shown(find("zzz")));

        ListView list = find("alps");
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Alps.mp4", ((TextView) row.findViewById(R.id.textViewFileName)).getText().toString());
        // The size is expected in megabytes with two decimals and a MB suffix, formatted in the
        // default locale.
        assertEquals(String.format("%.2f MB", 44 / 1e6), ((TextView) row.findViewById(R.id.textViewFileSize)).getText().toString());
        // Alps lasts 3725 s: 3725 / 3600 gives 1 hour, and the remaining 125 s are 2 min 5 s, so
        // "01:02:05".
        assertEquals("01:02:05", ((TextView) row.findViewById(R.id.textViewVideoTime)).getText().toString());
    }

    @Test
    public void tappingAResultPlaysThatFile() {
        ListView list = find("o");
        // Index 1 follows adapter order, not the sorted order of shown().
        MovieItem tapped = (MovieItem) list.getAdapter().getItem(1);
        shadowOf(list).performItemClick(1);
        Intent it = shadowOf(search).getNextStartedActivity();
        ShadowFFPlayer.calls.clear();
        // The click only records an intent; building FFPlayerActivity from it and idling 500 ms
        // runs the player's delayed init, so the engine calls appear.
        Robolectric.buildActivity(FFPlayerActivity.class, it).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The engine is expected to be opened with the tapped item's name.
        assertTrue(ShadowFFPlayer.calls.contains("initWithContentURL(" + tapped.getName() + ")"));
        assertTrue(ShadowFFPlayer.calls.contains("prepareToPlay()"));
    }

    @Test
    public void libraryGroupsByFolderSortsByNameAndAddsScannedFiles() {
        MovieManagement mm = MovieManagement.getMovieManagement();
        // Camera and Old/Camera stay apart, so folders are keyed by full path; Camera counts only
        // because holiday.mp4 sits there.
        assertEquals(Set.of(movies.getPath(), camera.getPath(), oldCamera.getPath()), mm.getAllVideoFolders());
        List<MovieItem> inMovies = mm.getFolderContent(movies.getPath());
        // Sorted ignoring case, unlike shown(): concert comes before Ocean. broken.vob is scanned
        // but is not listed.
        assertEquals(List.of("Alps.mp4", "concert.m2ts", "Ocean.mp4"), names(inMovies));
        // concert.m2ts is not in the store, so its 125 s comes from the app's own reading of the
        // file; a delta of 0 demands the exact value.
        assertEquals(125, inMovies.get(1).getDuration(), 0);
        assertEquals(new File(movies, "concert.m2ts").length(), inMovies.get(1).getSize());
        assertEquals(List.of("holiday.mp4"), names(mm.getFolderContent(camera.getPath())));
        assertEquals(List.of("beach.mp4"), names(mm.getFolderContent(oldCamera.getPath())));
        // Both files found only by the scan post an info notification with their absolute path,
        // even broken.vob, which never enters the library.
        assertTrue(notifications.contains(MovieManagement.MMVideoInfoAvailableNotification + " " + new File(movies, "concert.m2ts").getAbsolutePath()));
        assertTrue(notifications.contains(MovieManagement.MMVideoInfoAvailableNotification + " " + new File(movies, "broken.vob").getAbsolutePath()));
    }

    @Test
    public void thumbnailsAreWrittenUnderTheItemIdsAndShownInTheRows() {
        File thumbnails = new File(main.getFilesDir(), "thumbnails");
        MovieManagement mm = MovieManagement.getMovieManagement();
        for (String folder : mm.getAllVideoFolders()) {
            for (MovieItem mi : mm.getFolderContent(folder)) {
                // Each thumbnail file is named by the item's id inside filesDir/thumbnails, and
                // getThumbURL returns exactly that path.
                File thumb = new File(thumbnails, mi.getId());
                assertTrue(thumb.isFile());
                assertEquals(thumb.getPath(), mi.getThumbURL());
                assertTrue(notifications.contains(MovieManagement.MMNewThumbnailCreatedNotification + " " + mi.getName()));
            }
        }
        // Five files for five library items, so neither broken.vob nor notes.txt gets a thumbnail.
        assertEquals(5, thumbnails.list().length);
        ListView list = find("");
        // Row 0 exists because find("") lists all five items; a bitmap in its ImageView shows that
        // the adapter decoded the thumbnail file.
        ImageView row = list.getAdapter().getView(0, null, list).findViewById(R.id.imageViewThumbnail);
        assertNotNull(((BitmapDrawable) row.getDrawable()).getBitmap());
        // The finish notification carries no info, so it is logged as "null".
        assertTrue(notifications.contains(MovieManagement.MMDidFinishThumbnailNotification + " null"));
    }

    @Test
    public void settingsEditTheKeysThePlayerReadsAndReachTheNextPlayback() {
        // The action_settings menu item starts SettingsActivity, which is then built from that
        // intent.
        shadowOf(search).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        assertNotNull(settings.findPreference("enable_hwacc_checkbox"));
        assertNotNull(settings.findPreference("sub_encoding_detection"));
        String[] keys = { "start_playing_at", "subtitle_encoding", "sub_font_size", "sub_font_color", "sub_outline_color" };
        // Entry counts, in the same order as keys and defaults; each list's values are its indices
        // "0" to count - 1 as strings, which the player maps back to settings.
        int[] counts = { 2, 41, 5, 11, 11 };
        String[] defaults = { "1", "0", "2", "2", "0" };
        for (int k = 0; k < keys.length; k++) {
            ListPreference p = (ListPreference) settings.findPreference(keys[k]);
            assertEquals(defaults[k], p.getValue());
            assertEquals(counts[k], p.getEntries().length);
            for (int i = 0; i < counts[k]; i++)
                assertEquals(String.valueOf(i), p.getEntryValues()[i]);
        }
        // Entry 40 is the last of subtitle_encoding's 41.
        assertEquals("CP1252", ((ListPreference) settings.findPreference("subtitle_encoding")).getEntries()[40]);

        ((ListPreference) settings.findPreference("sub_font_color")).setValue("3");
        // setValue above has already saved "3" to the default preferences; clearing here leaves
        // only this playback's calls.
        ShadowFFPlayer.calls.clear();
        shadowOf(find("holiday")).performItemClick(0);
        Robolectric.buildActivity(FFPlayerActivity.class, shadowOf(search).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Font color index 3 reaches the engine as 0xff0000, where the default index 2 gives
        // 16777215 (0xffffff) in PlayerTest. The other arguments come from defaults: encoding 0
        // gives UTF-8, size 2 gives 7.0 and outline 0 gives 0.
        assertTrue(ShadowFFPlayer.calls.contains("setSubtitleDisplay(true, UTF-8, 7.0, " + 0xff0000 + ", 0)"));
    }

    @Test
    public void helpShowsTheHelpText() {
        shadowOf(search).clickMenuItem(R.id.action_help);
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(search).getNextStartedActivity()).setup().get();
        ArrayList<View> shown = new ArrayList<View>();
        // Collects the window's views whose text contains the help string; exactly one is
        // expected.
        help.getWindow().getDecorView().findViewsWithText(shown, help.getString(R.string.help_text), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertTrue(help.getString(R.string.help_text).startsWith("Search: type part of a file name"));
    }

    @Test
    public void deleteMovieRemovesTheVideoItsThumbnailAndSubtitlesOnly() throws Exception {
        // A separate folder keeps the deletion away from the library files.
        File dir = tmp.newFolder("Delete");
        File video = media(dir, "film.mp4", "duration=10\n");
        File thumb = media(dir, "film-thumb.png", "png");
        // Same base name "film" plus a subtitle extension, including a language tag and an
        // upper-case ASS extension; all four are expected gone.
        String[] gone = { "film.srt", "film.en.ASS", "film.sub", "film.smi" };
        for (String name : gone)
            media(dir, name, "1");
        // These are kept: another video, its subtitle, the non-subtitle film.nfo, and film2.srt,
        // whose name only starts with "film". Matching therefore needs the exact base name and a
        // subtitle extension.
        File other = media(dir, "other.mp4", "duration=10\n");
        File otherSub = media(dir, "other.srt", "1");
        File info = media(dir, "film.nfo", "1");
        File film2Sub = media(dir, "film2.srt", "1");
        // The thumbnail path given to the constructor is what deleteMovie removes besides the
        // video.
        new MovieItem(video.getPath(), 10, 10, "", "", thumb.getPath(), 0, 0, false).deleteMovie();
        assertFalse(video.exists());
        assertFalse(thumb.exists());
        for (String name : gone)
            assertFalse(name, new File(dir, name).exists());
        assertTrue(other.exists() && otherSub.exists() && info.exists() && film2Sub.exists());
    }
}
