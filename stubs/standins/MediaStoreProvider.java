/*
 * Answers a video query with the files under root, searched recursively, that have a listed
 * extension, sorted by name and filling only the requested columns.
 */
package standins;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Stand-in for the device's media store (authority "media"): answers the video query with the
 * video files under one root folder, recursively, ordered by display name. Like a device's store
 * it does not index m2ts, dat, vob or rmvb files.
 */
public class MediaStoreProvider extends ContentProvider {
    private static final List<String> VIDEO_TYPES = Arrays.asList("mp4", "mkv", "avi", "3gp", "webm",
            "mov", "wmv", "flv", "mpg", "mpeg", "m4v", "ts");

    public File root;

    /** Registers a store over root for the app that Robolectric runs. */
    public static void register(File root) {
        Robolectric.buildContentProvider(MediaStoreProvider.class).create("media").get().root = root;
    }

    private void collect(File folder, List<File> videos) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        for (File f : files) {
            String name = f.getName();
            if (f.isDirectory())
                collect(f, videos);
            else if (VIDEO_TYPES.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase()))
                videos.add(f);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<File> videos = new ArrayList<File>();
        collect(root, videos);
        videos.sort(Comparator.comparing(File::getName));
        MatrixCursor c = new MatrixCursor(projection);
        long id = 0;
        for (File f : videos) {
            Properties p = ShadowFFPlayer.readMedia(f.getPath());
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    case BaseColumns._ID: row[i] = ++id; break;
                    case MediaStore.Video.Media.DISPLAY_NAME: row[i] = f.getName(); break;
                    case MediaStore.Video.Media.DURATION: row[i] = p == null ? 0 : 1000L * ShadowFFPlayer.intOf(p, "duration"); break;
                    case MediaStore.Video.Media.SIZE: row[i] = f.length(); break;
                    case MediaStore.Video.Media.DATA: row[i] = f.getAbsolutePath(); break;
                }
            }
            c.addRow(row);
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
