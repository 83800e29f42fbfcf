/*
 * Shows four trail choices and, when one is tapped, records the choice and moves on to
 * registration. onCreate binds to the shared ApplicationGlobals object and sends the user back to
 * SplashActivity when its beacon list has not been loaded. itemSelected is the tap handler for the
 * four trail layouts. It copies the tapped trail's label text and its request key into the
 * globals, clears the cached map points and persists both values through saveToSharedPrefs, then
 * starts RegisterActivity with a slide transition.
 */
package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

public class TrailActivity extends Activity {

    private static final String TAG = "TrailActivity";

    ApplicationGlobals appglobals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trail);

        appglobals = (ApplicationGlobals) getApplication();
        // If the site beacon list has not been loaded, restart from the splash screen
        if (appglobals.siteBeaconList == null) {
            // redirectToSplash finishes this activity, but the rest of onCreate still runs, so the
            // clipping setup below is applied to the already inflated layout.
            redirectToSplash();
        }

        // setClipToOutline exists only from API 21, so older devices skip clipping the four trail
        // cards to their outlines.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.layoutTrail1).setClipToOutline(true);
            findViewById(R.id.layoutTrail2).setClipToOutline(true);
            findViewById(R.id.layoutTrail3).setClipToOutline(true);
            findViewById(R.id.layoutTrail4).setClipToOutline(true);
        }
    }

    /**
     * Handle tap events for continuation
     */
    public void itemSelected(View v) {

        TextView textTrail;
        Intent intent;

        // The tapped view's id picks the trail, and any other id does nothing. Each case reads its
        // label from the matching textTrailN view, so the saved trail name is whatever text that
        // view shows.
        switch (v.getId()) {
            case R.id.layoutTrail1:
                textTrail = (TextView) findViewById( R.id.textTrail1);
                appglobals.selectedTrail = textTrail.getText().toString();
                appglobals.selectedTrailRequest = appglobals.TRAIL_1_REQUEST;
                // mapPointPopup stays null until ApplicationGlobals.setUpMapPoints rebuilds it,
                // and that happens only when eLockerItemsList is non-empty.
                appglobals.mapPointPopup = null;
                // The globals must be set first because saveToSharedPrefs takes no arguments and
                // reads selectedTrail and selectedTrailRequest from them.
                saveToSharedPrefs();
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.layoutTrail2:
                textTrail = (TextView) findViewById( R.id.textTrail2);
                appglobals.selectedTrail = textTrail.getText().toString();
                appglobals.selectedTrailRequest = appglobals.TRAIL_2_REQUEST;
                appglobals.mapPointPopup = null;
                saveToSharedPrefs();

                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.layoutTrail3:
                textTrail = (TextView) findViewById( R.id.textTrail3);
                appglobals.selectedTrail = textTrail.getText().toString();
                appglobals.selectedTrailRequest = appglobals.TRAIL_3_REQUEST;
                appglobals.mapPointPopup = null;
                saveToSharedPrefs();
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            case R.id.layoutTrail4:
                textTrail = (TextView) findViewById( R.id.textTrail4);
                appglobals.selectedTrail = textTrail.getText().toString();
                appglobals.selectedTrailRequest = appglobals.TRAIL_4_REQUEST;
                appglobals.mapPointPopup = null;
                saveToSharedPrefs();
                intent = new Intent(this, RegisterActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                break;
            default:
                break;
        }
    }

    /**
     * Go to the splash screen to start the app.
     */
    private void redirectToSplash() {
        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }

    private void saveToSharedPrefs() {
        SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putString(appglobals.SHARED_PREF_TRAIL, appglobals.selectedTrail);
        editor.putString(appglobals.SHARED_PREF_TRAIL_REQUEST, appglobals.selectedTrailRequest);
        // apply writes in the background, so the caller can start RegisterActivity right away
        // while the in-memory globals already hold the values.
        editor.apply();
    }
}
