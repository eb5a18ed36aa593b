/*
 * Shows the help screen by inflating the activity_help layout; it keeps no state and reads no
 * extras.
 */
package com.lorvatia.atkplayer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
