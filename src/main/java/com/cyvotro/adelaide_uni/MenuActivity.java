/*
 * Main menu that sends each topic tile to a map, a tour, the email form or a pinboard screen,
 * loading pinboard data in the background when needed. itemSelected stores the chosen topic id and
 * name in the shared globals. It then either starts a LoadPinboardTask through loadPinboard or,
 * when map points are already held, opens the next screen directly. The task's completion callback
 * hides the spinner and handles network and session errors. Otherwise it passes the request type
 * to openNextActivity, which picks the screen from that type and the number of items returned.
 * While the progress view is visible, taps are ignored.
 */
package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.LoadPinboardTask;

import java.util.HashMap;

public class MenuActivity extends Activity implements NearMeNowFragment.LoadPinboardInterface, LoadPinboardTask.LoadPinboardListener {

    private static final String TAG = "MenuActivity";
	
	protected static GridView beacon_grid = null;

    ApplicationGlobals appglobals;
	
	TextView txtTrail;

    // Asynchronous loadPinboard task
    private LoadPinboardTask mPinboardTask = null;

    private View mProgressView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_menu);

		// Get Application Globals
		appglobals = ((ApplicationGlobals)this.getApplication());

        // Restart from the splash screen if the globals were lost
        if (appglobals.siteBeaconList == null) {
            redirectToSplash();
        }

        mProgressView = findViewById(R.id.pinboard_progress);
		
		txtTrail = (TextView) findViewById(R.id.textTrail);
		
		// Scroll selected trail
		txtTrail.setText(appglobals.selectedTrail);
		// Selecting the TextView lets its marquee scroll, so a long trail name moves across the
		// banner.
		txtTrail.setSelected(true);

        // Set-up ripple effects
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById(R.id.layoutTopic1).setClipToOutline(true);
            findViewById(R.id.layoutTopic2).setClipToOutline(true);
            findViewById(R.id.layoutTopic3).setClipToOutline(true);
            findViewById(R.id.layoutTopic4).setClipToOutline(true);
            findViewById(R.id.layoutTopic5).setClipToOutline(true);
        }
	}

    public void itemSelected(View v) {

        // Taps are ignored while the spinner is showing, so no second screen or load starts before
        // the current load completes.
        if (mProgressView.getVisibility() != View.VISIBLE) {

            // Detecting which object has been pressed
            switch (v.getId()) {

                case R.id.imageSettings:
                    Intent intent = new Intent(this, TrailActivity.class);
                    // The menu is finished before the trail screen starts, so back from that
                    // screen does not return here.
                    finish();
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    break;

                case R.id.layoutTopic1:
                    appglobals.selectedTopicID = 99;
                    appglobals.selectedTopicName = getString(R.string.topic_1);

                    // Map points are loaded once; when the globals already hold them, the map tour
                    // opens without a network load.
                    if (appglobals.mapPointPopup == null) {
                        loadPinboard("map_tour", null);
                    } else {
                        openNextActivity("map_tour");
                    }
                    break;

                case R.id.layoutTopic2:
                    appglobals.selectedTopicID = 1;
                    appglobals.selectedTopicName = getString(R.string.topic_2);

                    loadPinboard("topic", null);
                    break;

                case R.id.layoutTopic3:
                    appglobals.selectedTopicID = 2;
                    appglobals.selectedTopicName = getString(R.string.topic_3);

                    loadPinboard("topic", null);
                    break;

                case R.id.layoutTopic4:
                    appglobals.selectedTopicID = 99;
                    appglobals.selectedTopicName = getString(R.string.topic_4);

                    // The email topic needs no pinboard data, so it opens the form straight away.
                    Intent i = new Intent(this, EmailActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                    break;

                case R.id.layoutTopic5:
                    appglobals.selectedTopicID = 99;
                    appglobals.selectedTopicName = getString(R.string.topic_5);

                    if (appglobals.mapPointPopup == null) {
                        loadPinboard("map", null);
                    }
                    else {
                        openNextActivity("map");
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Run asynchronous Pinboard load task
     * @param requestType - Pinboard load type (e.g. topic, map, map_tour)
     */
	@Override
	public void loadPinboard(String requestType, HashMap<String, Object> beacon) {
		// Only one task runs at a time; loadPinboardTaskComplete sets the field back to null,
		// which allows the next load.
		if (mPinboardTask == null) {
	        // Show pinboard progress spinner until web service responds
	        appglobals.showProgress(mProgressView, true);

	        mPinboardTask = new LoadPinboardTask(requestType, beacon, this, appglobals);
	        mPinboardTask.execute();
		}
	}
	
	@Override
	protected void onDestroy() {		
		super.onDestroy();
	}
		
	@Override
	protected void onPause() {		
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();  // Always call the superclass method first
		
		// Re-reads the trail name from the globals each time the menu returns to the front, so a
		// value changed elsewhere shows here.
		txtTrail.setText(appglobals.selectedTrail);
	    
	}
	
	@Override
	public void onBackPressed() {
        super.onBackPressed();
		finish();
		// System.exit(0) ends the whole app process after finishing, rather than leaving it in the
		// background.
		System.exit(0);
    }

    @Override
    public void loadPinboardTaskComplete(String response, String requestType) {
        // Hide the progress spinner
        mPinboardTask = null;
        appglobals.showProgress(mProgressView, false);

        if (response.contentEquals(getString(R.string.login_unknownhost)) ||
                    response.contentEquals(getString(R.string.no_network))) {
            Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
        }
        else if (response.contentEquals(getString(R.string.login_authfailed))) {
            Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), Toast.LENGTH_LONG).show();
            redirectToSplash();
        }
        else {
            openNextActivity(requestType);
        }
    }

    public void openNextActivity(String requestType) {

        // A map opens from its kept points even when the last load found no items.
        if (appglobals.eLockerItemsList != null && appglobals.eLockerItemsList.size() >= 1
                || requestType.contains("map") && appglobals.mapPointPopup != null) {

            // Both "map" and "map_tour" contain "map", so this branch handles both. The exact
            // compare below sends "map" to MapActivity and any other map type to TourActivity.
            if (requestType.contains("map")) {

                // Points are built here only when the load returned items but no points are held
                // yet.
                if (appglobals.mapPointPopup == null) {
                    appglobals.setUpMapPoints();
                }

                Intent intent;
                if (requestType.contentEquals("map")) {
                    intent = new Intent(this, MapActivity.class);
                }
                else {
                    intent = new Intent(this, TourActivity.class);
                }
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }
            // If only 1 item returned, then go directly to pinboard details screen
            else if (appglobals.eLockerItemsList.size() == 1) {
                appglobals.selectedPinboardItem = appglobals.eLockerItemsList.get(0);

                if (appglobals.selectedPinboardItem.isFolder()) {
                    Intent i = new Intent(this, PinboardFolderViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
                else {
                    // Open Pinboard item view page
                    Intent i = new Intent(this, PinboardItemViewActivity.class);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
                }
            }

            // If more than 1 item is returned, then show a list
            else {
                Intent i = new Intent(this, PinboardActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
            }

        }
        else {
            // With no items and no usable map points, a beacon request gets its own message and
            // every other type gets the topic message. For example, "topic" with an empty list
            // shows the topic toast.
            if (requestType.contentEquals("beacon")) {
                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_beacon, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(getBaseContext(), R.string.no_pinboard_items_topic, Toast.LENGTH_LONG).show();
            }
        }
    }

    private void redirectToSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }

}
