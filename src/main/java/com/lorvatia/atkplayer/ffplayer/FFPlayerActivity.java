/*
 * A full-screen video player screen that drives the static FFPlayer API and shows its state.
 * onCreate reads a list of movie items and a start index from the launching Intent, ties two
 * SurfaceViews (video and subtitle overlay) to native windows through the surface callbacks, and
 * builds the control bar. The first onResume starts the player after a 500 ms delay, applies the
 * stored preferences and prepares playback. FFPlayer then reports back through the handle*
 * methods, which drive the loading bar, two timers, the buttons and the saved resume position. A
 * back press stops the timers and closes the player on a worker thread before the screen finishes.
 */
package com.lorvatia.atkplayer.ffplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorvatia.atkplayer.R;
import com.lorvatia.atkplayer.videomanagement.MovieItem;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the SurfaceHolder callback for both the video and subtitle surfaces, and publishes
 * itself in singletonFFPlayerActivity so inner classes and dialogs can reach it.
 */
public class FFPlayerActivity extends Activity implements SurfaceHolder.Callback {

    /* Player Status Notification */
    public static final int kFFPlayerRequestNextVideoNotification = 1;
    public static final int kFFPlayerRequestPrevVideoNotification = 2;
    public static final int kFFPlayerDidFinishNotification = 3;
    public static final int kFFPlayerDidStopVideoNotification = 4;

    //Singleton of FFPlayerActivity, this should be a unique playerActivity for this App
    public static FFPlayerActivity singletonFFPlayerActivity = null;

    //UI View
    protected SurfaceView sf;

    private Intent it;

    /**
     * Compared with startPlaybackAt, which comes from the "start_playing_at" preference; 1 makes
     * applyPlayerPreferences discard the saved resume time.
     */
    public final int PLAY_AT_BEGINNING = 1;
    public final int PLAY_AT_WHERE_LEFTOFF = 0;

    /* Player Option */
    private boolean mControlVisible = true;
    /**
     * Becomes true on the first onResume and stays true; it decides between first-time init and
     * becomeActive, gates resignActive in onPause, and decides whether a back press must close the
     * player first.
     */
    private boolean playerInitialized = false;
    /**
     * Read on the playback Timer thread; handlePlaybackChangeNotification sets it true only while
     * the state is playing.
     */
    private boolean updatePlaybackState = false;
    private boolean hwAccEnable = true;
    private int startPlaybackAt = PLAY_AT_BEGINNING;
    private boolean encDetection  = true;
    /**
     * The four indices below select entries from the arrays built in applyPlayerPreferences;
     * out-of-range values are handled there.
     */
    private int subEncodingIndex = 0;
    private int fontSizeIndex = 0;
    private int fontColorIndex = 0;
    private int outlineColorIndex = 0;

    /* Player info */
    private MovieItem currentMovieItem = null;
    /**
     * The three fields below are written by handleVideoSizeChangeNotification and read by
     * adjustDisplaySurfaceView; a non-zero isHWAcc selects the letterboxed layout.
     */
    protected int isHWAcc = 0;
    protected int videoWidth = 0;
    protected int videoHeight = 0;

    /* MovieItem */
    private int movieItemIndex = -1;
    private ArrayList<MovieItem> movieItemArray = null;

    /* PlaybackView*/
    private TextView textViewCurrentTime = null;
    private TextView textViewDuration = null;
    private SeekBar seekBarPlayback = null;
    private ImageButton btnPlay = null;
    /**
     * true means the button shows the play icon, which is the paused state.
     */
    private boolean btnPlay_showPlay = false;
    private ImageButton btnPrev = null;
    private ImageButton btnNext = null;
    private ImageButton btnAudioChange = null;
    private ImageButton btnSubtitleChange = null;

    private LinearLayout navBarLayout = null;
    private RelativeLayout ppLayout = null;
    /**
     * Radio group of the stream dialog that is open now; each create*RadioGroup call sets it, and
     * the dialog's OK handler reads it and then clears it.
     */
    private RadioGroup rGroup = null;
    private ProgressBar barLoading = null;

    private Timer timerPlayback = null;
    private Timer timerAutoHide = null;
    /**
     * Idle time in milliseconds after which the auto-hide timer hides the controls.
     */
    private final int AUTO_HIDE_PERIOD = 5000;
    /**
     * Written from both the UI thread and the auto-hide Timer thread; every user interaction
     * refreshes it to restart the idle countdown.
     */
    private long latestUserInteractionTime = 0;
    /**
     * Once set, onPause and onResume no longer call resignActive or becomeActive, because the
     * player is being closed.
     */
    protected boolean hasBackPressed = false;
    
    /**
     * List preferences are stored as strings and parsed with Integer.valueOf, so a non-numeric
     * stored value throws NumberFormatException. The hardware-acceleration default here is false,
     * which replaces the field's initial true.
     */
    protected void loadPlayerPreferences() {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences( getApplicationContext());
    	hwAccEnable = sp.getBoolean("enable_hwacc_checkbox", false);
    	String playAtStr = sp.getString("start_playing_at", "1");
    	startPlaybackAt = Integer.valueOf( playAtStr);
    	
    	encDetection = sp.getBoolean("sub_encoding_detection", true);    	
    	String subEncIdxStr = sp.getString("subtitle_encoding", "0");
    	subEncodingIndex = Integer.valueOf( subEncIdxStr);
    	
    	String fontSizeIdxStr = sp.getString("sub_font_size", "2");
    	fontSizeIndex = Integer.valueOf( fontSizeIdxStr);
    	
    	String fontColorIdxStr = sp.getString("sub_font_color", "2");
    	fontColorIndex = Integer.valueOf( fontColorIdxStr);
    	
    	String outlineColorIdxStr = sp.getString("sub_outline_color", "0");
    	outlineColorIndex = Integer.valueOf( outlineColorIdxStr);
    }
    
    /**
     * Needs currentMovieItem set, because getStopTime reads its id. Example: with a saved stop
     * time of 42.5 and "start_playing_at" at "0", playback resumes at 42.5; with "1" it starts at
     * 0. It is called after initWithContentURL or setContentURL, so it applies to the content just
     * loaded.
     */
    protected void applyPlayerPreferences() {
    	FFPlayer.setEnableHWAcc(hwAccEnable);
    	double resume_time = getStopTime( currentMovieItem);
    	if( startPlaybackAt == PLAY_AT_BEGINNING)
    		resume_time = 0;
    	FFPlayer.setInitialPlaybackTime( resume_time);
    	
    	// 41 encoding names indexed by the "subtitle_encoding" preference; the default index 0
    	// selects "UTF-8".
    	final String[] subEncArray = {"UTF-8","ISO-8859-6","CP1256","ISO-8859-4","ISO-8859-13",
    			"CP1257","ISO-8859-14","ISO-8859-2","ISO-8859-16","CP1250",
    			"GB18030","ISO-2022-CN","EUC-CN","CP936","BIG5",
    			"BIG5-HKSCS","EUC-TW","CP950","CP1251","KOI8-R",
    			"KOI8-U","ISO-8859-7","CP1253","ISO-8859-8","CP1255",
    			"SHIFT_JIS","ISO-2022-JP","EUC-JP","CP932","ISO-2022-KR",
    			"EUC-KR","CP949","ISO-8859-3","ISO-8859-11","CP874",
    			"ISO-8859-9","CP1254","CP1258","ISO-8859-1","ISO-8859-15",
    			"CP1252"};
    	// Indexed by "sub_font_size"; the default index 2 gives 7.
    	final double[] fontSizeArray = { 5, 6, 7, 8, 9};
    	// 11 RGB values with no alpha byte, shared by the font color (default index 2, 0xffffff)
    	// and the outline color (default index 0, 0).
    	final int[] colorRGBArray = new int[ 11];
    	colorRGBArray[0] = 0;
    	colorRGBArray[1] = 0x7f7f7f;
    	colorRGBArray[2] = 0xffffff;    	
    	colorRGBArray[3] = 0xff0000;
    	colorRGBArray[4] = 0x00ff00;
    	colorRGBArray[5] = 0x0000ff;
    	colorRGBArray[6] = 0x996633;
    	colorRGBArray[7] = 0x7f007f;
    	colorRGBArray[8] = 0xff7f00;
    	colorRGBArray[9] = 0xffff00;
    	colorRGBArray[10] = 0x00ffff;
    	
    	// setSubtitleDisplay runs only when all four indices are in range. If any one is out of
    	// range, none of the subtitle settings are applied, including encoding detection.
    	if( subEncodingIndex >= 0 && subEncodingIndex < subEncArray.length) 
    		if( fontSizeIndex >= 0 && fontSizeIndex < fontSizeArray.length)
    			if( fontColorIndex >= 0 && fontColorIndex < colorRGBArray.length)
    				if( outlineColorIndex >= 0 && outlineColorIndex < colorRGBArray.length)
    					FFPlayer.setSubtitleDisplay( encDetection, subEncArray[ subEncodingIndex], 
    							fontSizeArray[ fontSizeIndex], 
    							colorRGBArray[ fontColorIndex], colorRGBArray[ outlineColorIndex]);
    }
    

    /**
     * The window features and flags are set before setContentView, because requestWindowFeature
     * must come before any content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	requestWindowFeature( Window.FEATURE_NO_TITLE);
    	getWindow().addFlags( WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    	getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView( R.layout.ffplayer_activity);
        FFPlayerActivity.singletonFFPlayerActivity = this;
        sfSubtitle = (SurfaceView) findViewById( R.id.surfaceViewSubtitle);
        // The subtitle surface uses an RGBA format and a media-overlay Z order, so it is
        // composited above the video surface with transparency. Both surfaces register this
        // activity as their callback.
        sfSubtitle.getHolder().setFormat( PixelFormat.RGBA_8888);
        sfSubtitle.setZOrderMediaOverlay( true);
        sfSubtitle.getHolder().addCallback(this);
        sf = (SurfaceView) findViewById( R.id.surfaceView);
        sf.getHolder().addCallback( this);

        it = getIntent();

        // If the index is -1 or past the end of the list, currentMovieItem stays null.
        movieItemArray = (ArrayList<MovieItem>)it.getSerializableExtra( "MovieItemArray");
        movieItemIndex = it.getIntExtra( "MovieItemIndex", -1);

        if( movieItemIndex != -1 && movieItemIndex < movieItemArray.size()) {
            currentMovieItem = movieItemArray.get( movieItemIndex);
        }

        // A lift that lands inside the nav bar or the play panel only refreshes the idle time; a
        // lift anywhere else toggles the controls. Every other action refreshes the idle time.
        // Returning true consumes the whole gesture.
        sf.setOnTouchListener( new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if( event.getActionMasked() == MotionEvent.ACTION_UP) {
                    /* Touch can not hide control layout if touch event is inside control layout. */
                    float tx = event.getX();
                    float ty = event.getY();
                    if( isViewContainPoint( navBarLayout, tx, ty) || isViewContainPoint( ppLayout, tx, ty))
                        latestUserInteractionTime = System.currentTimeMillis();
                    else
                        setControlVisible( !mControlVisible);
                } else {
                    latestUserInteractionTime = System.currentTimeMillis();
                }
                return true;
            }
        });
        // Preferences are only read here; they are sent to FFPlayer later by
        // applyPlayerPreferences once content is loaded.
        loadPlayerPreferences();
        configureMediaController();
        Log.v( "Test", "onCreate()");
    }
    
    /**
     * Overlay surface for subtitles, shown only in hardware-accelerated mode when subtitle streams
     * exist.
     */
    protected SurfaceView sfSubtitle;
    @Override
    public void surfaceCreated( SurfaceHolder holder) {
    	if( holder.equals( sf.getHolder()))
    		FFPlayer.createDisplayWindow( holder.getSurface());
    	else
    		FFPlayer.createSubtitleWindow( holder.getSurface());
    }

    @Override
    public void surfaceChanged( SurfaceHolder holder, int format, int width, int height) {
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    	if( holder.equals( sf.getHolder()))
    		FFPlayer.destroyDisplayWindow();
    	else
    		FFPlayer.destroySubtitleWindow();
    }

    /**
     * Saves the position under the item's id as a float, so the double loses precision; commit
     * writes synchronously.
     */
    private void saveStopTime( MovieItem mi, double timeStop) {
        SharedPreferences stopTimePrefs = getApplicationContext().getSharedPreferences( "StopTimePreferences", Context.MODE_APPEND);
        SharedPreferences.Editor stopTimePrefsEditor = stopTimePrefs.edit();
        stopTimePrefsEditor.putFloat( mi.getId(), (float)timeStop);
        stopTimePrefsEditor.commit();
    }

    /**
     * Returns 0 when the item has no saved entry, so unknown items start from the beginning.
     */
    private double getStopTime( MovieItem mi) {
        SharedPreferences stopTimePrefs = getApplicationContext().getSharedPreferences( "StopTimePreferences", Context.MODE_APPEND);
        float stop_time = stopTimePrefs.getFloat( mi.getId(), 0);
        return stop_time;
    }

    protected void configureMediaController() {
        navBarLayout = (LinearLayout)findViewById( R.id.navBarLayout);
        ppLayout = (RelativeLayout)findViewById( R.id.ppLayout);
        barLoading = (ProgressBar)findViewById( R.id.progressBarLoading);
        textViewCurrentTime = (TextView)findViewById( R.id.textViewCurrentTime);
        textViewDuration = (TextView)findViewById( R.id.textViewDuration);
        seekBarPlayback = (SeekBar)findViewById( R.id.playbackSeekBar);
        // Seek bar units are milliseconds. Example: releasing at progress 90500 seeks to 90.5 s.
        // Dragging first calls pauseForSeek; releasing clears pending actions, seeks and then
        // calls play, so releasing resumes playback even if it was paused before.
        seekBarPlayback.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                double requestTime = seekBar.getProgress()/1000.0;
                String s = String.format( "Request seek to %f", requestTime);
                Log.v( "FFPlayer", s);
                FFPlayer.clearAllActions();
                FFPlayer.seek( requestTime);
                FFPlayer.play();
                latestUserInteractionTime = System.currentTimeMillis();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                latestUserInteractionTime = System.currentTimeMillis();
                FFPlayer.pauseForSeek();
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label here, because the playback timer sets both the
                // label and the progress itself.
                if( fromUser) {
                    latestUserInteractionTime = System.currentTimeMillis();
                    String strTime = FFUtils.getTimeFromDouble( progress/1000.0);
                    textViewCurrentTime.setText( strTime);
                }
            }
        });
        // Shows the shadow background while a button is pressed; returning false lets the click
        // listener still receive the click.
        View.OnTouchListener showBackground = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ImageButton btn = ( ImageButton)v;
                if( event.getActionMasked() == MotionEvent.ACTION_DOWN)
                    btn.setBackgroundResource( R.drawable.shadow);
                else if( event.getActionMasked() == MotionEvent.ACTION_UP)
                    btn.setBackgroundResource( 0);
                return false;
            }
        };
        btnPlay = (ImageButton)findViewById( R.id.btnPlay);
        btnPlay.setBackgroundResource( 0);
        btnPlay.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling to the play icon pauses; toggling back resumes.
                btnPlay_showPlay = !btnPlay_showPlay;
                if( btnPlay_showPlay)
                    FFPlayer.pause();
                else
                    FFPlayer.play();
                showPlayPauseButton( btnPlay_showPlay);
                latestUserInteractionTime = System.currentTimeMillis();
            }
        });
        btnPlay.setOnTouchListener( showBackground);

        btnPrev = (ImageButton)findViewById( R.id.btnPrev);
        btnPrev.setBackgroundResource( 0);
        btnPrev.setOnTouchListener( showBackground);
        btnPrev.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current content is stopped before the item and the URL are switched, so
                // its position is saved under its own id. applyPlayerPreferences runs after
                // setContentURL so that the resume time is read for the newly selected item.
                FFPlayer.stop();
                // Going back from index 0 wraps to the last item.
                movieItemIndex--;
                if( movieItemIndex >= movieItemArray.size())
                    movieItemIndex = 0;
                else if( movieItemIndex < 0)
                    movieItemIndex = movieItemArray.size() - 1;
                currentMovieItem = movieItemArray.get( movieItemIndex);
                FFPlayer.setContentURL( currentMovieItem.getName());
                applyPlayerPreferences();
                FFPlayer.play();
                latestUserInteractionTime = System.currentTimeMillis();
            }
        });

        btnNext = (ImageButton)findViewById( R.id.btnNext);
        btnNext.setBackgroundResource( 0);
        btnNext.setOnTouchListener( showBackground);
        btnNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Follows the same stop, switch and apply order as the previous button; the modulo
                // wraps the last item to index 0.
                FFPlayer.stop();
                movieItemIndex++;
                movieItemIndex %= movieItemArray.size();
                currentMovieItem = movieItemArray.get( movieItemIndex);
                FFPlayer.setContentURL( currentMovieItem.getName());
                applyPlayerPreferences();
                FFPlayer.play();
                latestUserInteractionTime = System.currentTimeMillis();
            }
        });

        btnAudioChange = (ImageButton)findViewById( R.id.btnAudioChange);
        btnAudioChange.setBackgroundResource( 0);
        btnAudioChange.setOnTouchListener( showBackground);
        // Both stream buttons stay hidden until the playing state shows them according to the
        // stream counts.
        btnAudioChange.setVisibility( View.INVISIBLE);

        btnSubtitleChange = (ImageButton)findViewById( R.id.btnSubtitleChange);
        btnSubtitleChange.setBackgroundResource( 0);
        btnSubtitleChange.setOnTouchListener( showBackground);
        btnSubtitleChange.setVisibility( View.INVISIBLE);

        // The OK handler takes the checked radio id as the stream position, because the button ids
        // are the array positions. It sends nothing when no button is checked (-1).
        btnAudioChange.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latestUserInteractionTime = System.currentTimeMillis();
                // The singleton is the activity itself and serves as the dialog context.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder( singletonFFPlayerActivity);
                alertBuilder.setTitle( "Audio Streams");
                alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int stream_index = -1;
                        if( rGroup != null) {
                            stream_index = rGroup.getCheckedRadioButtonId();
                            rGroup = null;
                        }
                        if( stream_index != -1 ) {
                            Log.v( "Audio Change", "Select audio stream at index " + stream_index);
                            FFPlayer.setCurrentStreamIndex( stream_index, FFPlayer.AVMEDIA_TYPE_AUDIO);
                        }
                    }
                });
                alertBuilder.setCancelable( true);
                alertBuilder.setView( singletonFFPlayerActivity.createAudioStreamsRadioGroup( FFPlayerActivity.singletonFFPlayerActivity));
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
            }
        });

        btnSubtitleChange.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                latestUserInteractionTime = System.currentTimeMillis();
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder( singletonFFPlayerActivity);
                alertBuilder.setTitle( "Subtitle Streams");
                alertBuilder.setPositiveButton( "OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int stream_index = -1;
                        if( rGroup != null) {
                            stream_index = rGroup.getCheckedRadioButtonId();
                            rGroup = null;
                        }
                        if( stream_index != -1 ) {
                            String s = String.format( "Select subtitle stream at index %d", stream_index);
                            Log.v( "Subtitle change", s);
                            FFPlayer.setCurrentStreamIndex( stream_index, FFPlayer.AVMEDIA_TYPE_SUBTITLE);
                        }
                    }
                });
                alertBuilder.setCancelable( true);
                alertBuilder.setView( singletonFFPlayerActivity.createSubtitleStreamsRadioGroup( FFPlayerActivity.singletonFFPlayerActivity));
                AlertDialog dialog = alertBuilder.create();
                dialog.show();
            }
        });
    }

    /**
     * Builds one radio button per audio stream, with the id set to its array position and a
     * 2-pixel gray separator before every button after the first. The current stream is
     * preselected when its index is in range. The group is stored in rGroup as a side effect,
     * which the dialog's OK handler relies on.
     */
    private ScrollView createAudioStreamsRadioGroup( Context ctx) {
        /* Create scroll view */
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams rGrpParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams rBtnParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scrollView = new ScrollView( ctx);
        scrollView.setLayoutParams( scrollParams);
        RadioGroup radioGrp = new RadioGroup( ctx);
        radioGrp.setLayoutParams( rGrpParams);

        int c_audio_index = FFPlayer.getCurrentStreamIndex( FFPlayer.AVMEDIA_TYPE_AUDIO);
        String[] audioStreams = FFPlayer.getAvailableStreamIndex( FFPlayer.AVMEDIA_TYPE_AUDIO);
        if( audioStreams != null) {
            for( int i = 0; i < audioStreams.length; i++) {
                if( i > 0) {
                    /* add separator */
                    View v = new View( ctx);
                    v.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 2));
                    v.setBackgroundColor( Color.LTGRAY);
                    radioGrp.addView( v);
                }
                RadioButton rBtn = new RadioButton( ctx);
                rBtn.setLayoutParams( rBtnParams);
                rBtn.setText( audioStreams[i]);
                rBtn.setId( i);
                radioGrp.addView( rBtn);
            }
            if( c_audio_index >= 0 && c_audio_index < audioStreams.length)
                radioGrp.check( c_audio_index);
        }
        scrollView.addView( radioGrp);
        rGroup = radioGrp;
        return scrollView;
    }

    /**
     * Each subtitle stream is followed by a separator, then a "Disable" button whose id equals the
     * stream count. Example: 2 streams get ids 0 and 1, and Disable gets 2, which is passed to
     * setCurrentStreamIndex like any other index. Only a current index below the count is
     * preselected, so Disable is never checked in advance.
     */
    private ScrollView createSubtitleStreamsRadioGroup( Context ctx) {
        /* Create scroll view */
        ViewGroup.LayoutParams scrollParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams rGrpParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ViewGroup.LayoutParams rBtnParams = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scrollView = new ScrollView( ctx);
        scrollView.setLayoutParams( scrollParams);
        RadioGroup radioGrp = new RadioGroup( ctx);
        radioGrp.setLayoutParams( rGrpParams);

        int c_subtitle_index = FFPlayer.getCurrentStreamIndex( FFPlayer.AVMEDIA_TYPE_SUBTITLE);
        String[] subtitleStreams = FFPlayer.getAvailableStreamIndex( FFPlayer.AVMEDIA_TYPE_SUBTITLE);
        if( subtitleStreams != null) {
            for( int i = 0; i < subtitleStreams.length; i++) {
                RadioButton rBtn = new RadioButton( ctx);
                rBtn.setLayoutParams( rBtnParams);
                rBtn.setText( subtitleStreams[i]);
                rBtn.setId( i);
                radioGrp.addView( rBtn);

                /* add separator */
                View v = new View( ctx);
                v.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, 2));
                v.setBackgroundColor( Color.LTGRAY);
                radioGrp.addView( v);
            }

            if( subtitleStreams.length > 0) {
                RadioButton rBtn = new RadioButton( ctx);
                rBtn.setLayoutParams( rBtnParams);
                rBtn.setText( "Disable");
                rBtn.setId( subtitleStreams.length);
                radioGrp.addView( rBtn);

            }
            if( c_subtitle_index >= 0 && c_subtitle_index < subtitleStreams.length)
                radioGrp.check( c_subtitle_index);
        }
        scrollView.addView( radioGrp);
        rGroup = radioGrp;
        return scrollView;
    }

    protected boolean isControlVisible() {
        return mControlVisible;
    }

    /**
     * Does nothing when the state is unchanged. Otherwise it swaps the FULLSCREEN and
     * FORCE_NOT_FULLSCREEN flags so the status bar appears and disappears together with the two
     * control layouts.
     */
    protected void setControlVisible( boolean visible) {
        if( mControlVisible != visible) {
            mControlVisible = visible;
            if( mControlVisible) {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags( WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
            navBarLayout.setVisibility( mControlVisible ? LinearLayout.VISIBLE : LinearLayout.INVISIBLE);
            ppLayout.setVisibility( mControlVisible ? RelativeLayout.VISIBLE : RelativeLayout.INVISIBLE);
        }
    }

    /**
     * Compares the point with the view's position in its parent and its measured size, with the
     * edges inclusive. Callers pass touch coordinates taken relative to the video surface.
     */
    protected boolean isViewContainPoint( View view, float x, float y) {
        float minx = view.getX(), miny = view.getY();
        float maxx = minx + view.getMeasuredWidth();
        float maxy = miny + view.getMeasuredHeight();
        return ( x >= minx && x <= maxx && y >= miny && y <= maxy);
    }

    /**
     * Also updates btnPlay_showPlay so the next click toggles from the state shown on screen.
     */
    protected void showPlayPauseButton( boolean play) {
        btnPlay_showPlay = play;
        if( play)
            btnPlay.setImageResource( R.drawable.play);
        else
            btnPlay.setImageResource( R.drawable.pause);
    }

    /**
     * The null check stops a second timer from starting. The task first runs after 50 ms and then
     * every 150 ms on the Timer thread, and posts UI updates only while playing. Example: a
     * duration of 125.25 s sets the seek bar max to 125250.
     */
    private void createTimerPlayback() {
        if( timerPlayback == null) {
            timerPlayback = new Timer();
            timerPlayback.schedule( new TimerTask() {
                @Override
                public void run() {
                    if( updatePlaybackState) {
                        runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                double currentPlaybackTime = FFPlayer.getCurrentTime();
                                double duration = FFPlayer.getDuration();
                                textViewCurrentTime.setText( FFUtils.getTimeFromDouble( currentPlaybackTime));
                                textViewDuration.setText( FFUtils.getTimeFromDouble( duration));
                                seekBarPlayback.setMax( (int)(duration*1000));
                                seekBarPlayback.setProgress( (int)(currentPlaybackTime*1000));
                            }
                        });
                    }
                }
            }, 50, 150);
        }
    }

    /**
     * Cancelling and clearing the field lets createTimerPlayback start a fresh timer later.
     */
    private void stopTimerPlayback() {
        if( timerPlayback != null) {
            timerPlayback.cancel();
            timerPlayback = null;
        }
    }

    /**
     * Checks every 150 ms. While the controls are visible and more than 5000 ms have passed since
     * the last interaction, it hides them on the UI thread. While they are hidden it keeps moving
     * the timestamp forward, so showing the controls again starts a full 5 s window.
     */
    private void createTimerAutoHide() {
        if( timerAutoHide == null) {
            timerAutoHide = new Timer();
            timerAutoHide.schedule( new TimerTask() {
                @Override
                public void run() {
                    long currentTime = System.currentTimeMillis();
                    if( isControlVisible()) {
                        if( (currentTime - latestUserInteractionTime) > AUTO_HIDE_PERIOD) {
                            runOnUiThread( new Runnable() {
                                @Override
                                public void run() {
                                    setControlVisible( false);
                                }
                            });
                        }
                    } else {
                        latestUserInteractionTime = currentTime;
                    }
                }
            }, 0, 150);
        }
    }

    private void stopTimerAutoHide() {
        if( timerAutoHide != null) {
            timerAutoHide.cancel();
            timerAutoHide = null;
        }
    }

    /**
     * Playing starts both timers, shows the pause icon and reveals the stream buttons. Paused
     * shows the play icon. Stopped stops the timers, shows the controls and saves the position.
     * Any state other than playing also removes the loading bar.
     */
    public void handlePlaybackChangeNotification() {
        int playbackState = FFPlayer.getPlaybackState();
        String s = String.format( "Current playback state = %d", playbackState);
        Log.v( "FFPlayer", s);

        /* Remove loading bar when playback state is anything other than playing */
        if( playbackState != FFPlayer.FFPlaybackStatePlaying) {
            barLoading.setIndeterminate( false);
            barLoading.setVisibility( View.INVISIBLE);
        }

        if( playbackState == FFPlayer.FFPlaybackStatePlaying) {
            createTimerPlayback();
            createTimerAutoHide();
            showPlayPauseButton( false);
            String[] audioStreams = FFPlayer.getAvailableStreamIndex( FFPlayer.AVMEDIA_TYPE_AUDIO);
            String[] subtitleStreams = FFPlayer.getAvailableStreamIndex( FFPlayer.AVMEDIA_TYPE_SUBTITLE);
            btnAudioChange.setVisibility( (audioStreams != null && audioStreams.length >= 2) ? View.VISIBLE : View.INVISIBLE);
            btnSubtitleChange.setVisibility( (subtitleStreams != null && subtitleStreams.length >= 1) ? View.VISIBLE : View.INVISIBLE);
        } else if( playbackState == FFPlayer.FFPlaybackStatePaused) {
            showPlayPauseButton( true);
        } else if( playbackState == FFPlayer.FFPlaybackStateStopped) {
            stopTimerPlayback();
            stopTimerAutoHide();
            showPlayPauseButton( true);
            setControlVisible( true);
            double stop_time = FFPlayer.getCurrentTime();
            // The position is saved only when stopped, using the current item's id.
            saveStopTime( currentMovieItem, stop_time);
        }
        // The audio and subtitle buttons are clickable only while playing and are shown greyed in
        // every other state.
        setImageButtonEnabled( getApplicationContext(), (playbackState == FFPlayer.FFPlaybackStatePlaying), btnAudioChange, R.drawable.audioselect);
        setImageButtonEnabled( getApplicationContext(), (playbackState == FFPlayer.FFPlaybackStatePlaying), btnSubtitleChange, R.drawable.subtitleselect);
        // The playback timer refreshes the views only while playing.
        updatePlaybackState = (playbackState == FFPlayer.FFPlaybackStatePlaying);
    }

    /**
     * Stores the values on the calling thread and then does the layout on the UI thread, where
     * view changes must happen.
     */
    public void handleVideoSizeChangeNotification( int isHWAcc, int width, int height) {
        this.isHWAcc = isHWAcc;
        this.videoWidth = width;
        this.videoHeight = height;
        this.runOnUiThread( new Runnable() {
            @Override
            public void run() {
                singletonFFPlayerActivity.adjustDisplaySurfaceView();
            }
        });
    }

    public void handleReadyToPlayNotification() {
        /* Remove loading bar view when ready to play */
        barLoading.setIndeterminate( false);
        barLoading.setVisibility( View.INVISIBLE);
    }

    public void handleBeginLoadFileNotification() {
        /* Show loading bar when begin to load file */
        barLoading.setIndeterminate( true);
        barLoading.setVisibility( View.VISIBLE);
    }

    /**
     * In hardware mode the video surface is sized to the video's aspect ratio and centered with
     * equal margins, and the subtitle surface gets the same bounds. Example: a 1920x1080 area with
     * a 1440x1080 video gives a 1440x1080 surface with 240 px left and right margins. In software
     * mode the video fills the parent and the subtitle surface is hidden.
     */
    public void adjustDisplaySurfaceView() {
        String msg = String.format( "Try to adjust display view with {%d,  %d, %d}", isHWAcc, videoWidth, videoHeight);
        Log.v( "adjustDisplaySurfaceView", msg);

        View v1 = findViewById( R.id.fflayerLayout);
        FrameLayout.LayoutParams lp;
        int scrWidth = v1.getMeasuredWidth();
        int scrHeight = v1.getMeasuredHeight();
        int surfWidth = 0;
        int surfHeight = 0;
        // The wrappers carry the output values of estimateDisplaySurfaceSize.
        NumberWrapper wrapperWidth = new NumberWrapper( surfWidth);
        NumberWrapper wrapperHeight = new NumberWrapper( surfHeight);
        String[] subStreams = FFPlayer.getAvailableStreamIndex( FFPlayer.AVMEDIA_TYPE_SUBTITLE);
        boolean haveSub = (subStreams != null && subStreams.length > 0);
        if( isHWAcc != 0) {
            estimateDisplaySurfaceSize( scrWidth, scrHeight, videoWidth, videoHeight, wrapperWidth, wrapperHeight);
            surfWidth = wrapperWidth.getNumber().intValue();
            surfHeight = wrapperHeight.getNumber().intValue();
            lp = new FrameLayout.LayoutParams( surfWidth, surfHeight);
            lp.topMargin = (scrHeight - surfHeight) / 2;
            lp.leftMargin = (scrWidth - surfWidth) / 2;
            lp.bottomMargin = lp.topMargin;
            lp.rightMargin = lp.leftMargin;
            sf.setLayoutParams( lp);
            
            sfSubtitle.setVisibility( haveSub ? View.VISIBLE : View.INVISIBLE);          
            sfSubtitle.setLayoutParams(lp);
            msg = String.format( "New SurfaceView params{%d, %d}", surfWidth, surfHeight);
            Log.v( "", msg);
        } else {
            lp = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            sf.setLayoutParams( lp);
            sfSubtitle.setVisibility( View.INVISIBLE);
        }
    }


    /**
     * Mutable holder used to return two numbers from estimateDisplaySurfaceSize.
     */
    private class NumberWrapper {
        Number number;

        public NumberWrapper( Number n) {
            this.number = n;
        }

        public void setNumber( Number n) {
            this.number = n;
        }

        public Number getNumber() {
            return this.number;
        }
    }

    /**
     * A video wider than the screen fills the width and scales the height by r_scr/r_vid; any
     * other video fills the height. Example: screen 1920x1080 (1.78) with a 1920x800 video (2.4)
     * gives a height of (int)(1080*1.78/2.4) = 800 at full width 1920.
     */
    private void estimateDisplaySurfaceSize( int scrWidth, int scrHeight, int videoWidth, int videoHeight, NumberWrapper outWidth, NumberWrapper outHeight) {
        double r_scr = 1.0*scrWidth/scrHeight;
        double r_vid = 1.0*videoWidth/videoHeight;
        if( r_vid > r_scr) {
            outWidth.setNumber(scrWidth);
            outHeight.setNumber( (int)(scrHeight*r_scr/r_vid));
        } else {
            outHeight.setNumber( scrHeight);
            outWidth.setNumber( (int)(scrWidth*r_vid/r_scr));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        setControlVisible( false);
        Log.v( "Test", "onPause()");
        super.onPause();
        if( playerInitialized && !hasBackPressed) {
            FFPlayer.resignActive();
        }
    }

    @Override
    protected void onResume() {
        latestUserInteractionTime = System.currentTimeMillis();
        Log.v( "Test", "onResume()");
        super.onResume();
        if( playerInitialized == false) {
            playerInitialized = true;
            System.out.printf( "Init player with contentURL = %s\n", currentMovieItem.getName());
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                public void run() {
                    // Preferences and prepareToPlay follow only when initialization reports
                    // success.
                    if( FFPlayer.initWithContentURL( currentMovieItem.getName())) {
                    	applyPlayerPreferences();
                        FFPlayer.prepareToPlay();
                        System.out.println( "Call prepareToPlay");
                    }
                }
            }, 500);
        } else if( !hasBackPressed) {
            FFPlayer.becomeActive();
        }
        setControlVisible( true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        hasBackPressed = true;
        stopTimerPlayback();
        stopTimerAutoHide();
        if( playerInitialized ) {
    		(new CloseThread()).start();
        } else {
            super.onBackPressed();
        }
        System.out.println( "Back Press\n");
    }
    
    /**
     * Exposes the superclass back handling so CloseThread's UI runnable can finish the screen
     * after the player is closed.
     */
    public void backPressCall() {
    	super.onBackPressed();
    }

    /**
     * mutate stops the gray filter from changing other drawables that share the same resource
     * state; multiplying by gray darkens the icon.
     */
    public static Drawable convertDrawableToGrayScale( Drawable drawable) {
        if( drawable == null)
            return null;
        Drawable res = drawable.mutate();
        res.setColorFilter( Color.GRAY, PorterDuff.Mode.MULTIPLY);
        return res;
    }

    /**
     * Loads the icon fresh on each call, so an enabled button gets the unfiltered image back after
     * being greyed.
     */
    public static void setImageButtonEnabled( Context ctxt, boolean enabled, ImageButton item, int iconResId) {
        item.setEnabled( enabled);
        Drawable originalIcon = ctxt.getResources().getDrawable( iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale( originalIcon);
        item.setImageDrawable( icon);
    }
    
    /**
     * Runs the close call off the UI thread, then finishes the screen on the UI thread through the
     * singleton.
     */
    private class CloseThread extends Thread {
    	public void run() {
    		FFPlayer.closePlayer();
    		Log.v( "??", "Call closePlayer");
    		singletonFFPlayerActivity.runOnUiThread( new Runnable() {
                @Override
                public void run() {
                	singletonFFPlayerActivity.backPressCall();
                }
            });
    	}
    }
}
