package com.lorvatia.atkplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lorvatia.atkplayer.videomanagement.MovieManagement;
import com.lorvatia.atkplayer.videomanagement.ObservingService;

import java.util.Observable;
import java.util.Observer;

/**
 * Launcher: loads the media library over the app's files folder, then opens the search screen.
 */
public class MainActivity extends Activity {

    // Thumbnails are made once the folder scan has finished, so the scanned files get one too.
    private static final Observer thumbnailStarter = new Observer() {
        @Override
        public void update(Observable observable, Object info) {
            MovieManagement.getMovieManagement().generateThumbnailForMedia();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MovieManagement mm = MovieManagement.getMovieManagement(getFilesDir().getAbsolutePath(), getApplicationContext());
        ObservingService.getObservingService().addObserver(MovieManagement.MMDidFinishParsingVideosNotification, thumbnailStarter);
        mm.loadMedia();
        startActivity(new Intent(this, SearchActivity.class));
        finish();
    }
}
