package com.google.android.gms.games;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for Play Games' achievements and leaderboards screens: shown and closed by the player at
 * once.
 */
public class GamesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK);
        finish();
    }
}
