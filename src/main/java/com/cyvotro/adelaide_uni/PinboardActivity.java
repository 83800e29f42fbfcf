package com.cyvotro.adelaide_uni;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_uni.helpers.PinboardListAdapter;
import com.cyvotro.adelaide_uni.item_models.ElockerItem;

import java.util.HashMap;

/**
 * Pinboard View Activity.
 */
public class PinboardActivity extends ListActivity implements
		NearMeNowFragment.LoadPinboardInterface,
		LoadPinboardTask.LoadPinboardListener {

	// Pinboard values
	private static final String TAG = "PinboardViewPagerAdapt";
	/**
	 * Shared application state that every step below reads and writes: the selected topic, the
	 * item list and the selected item.
	 */
	protected ApplicationGlobals appglobals;

	// Pinboard task
	private LoadPinboardTask mPinboardTask = null;

	// Progress bar
	private View mProgressView;

	/**
	 * Initialises the activity on creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinboard);
		// Initialise app globals
		appglobals = (ApplicationGlobals) getApplicationContext();

		// If no site beacons are loaded in the application globals, start
		// the splash activity to initialise the application.
		if (appglobals.siteBeaconList == null) {
			// The splash screen is started but this activity is not finished, so the rest of
			// onCreate still runs against the current globals.
			Intent i = new Intent(PinboardActivity.this, SplashActivity.class);
			startActivity(i);
		}

		// Initialise the action bar heading.
		TextView txtBannerHeading = (TextView) findViewById(R.id.textBannerHeading);
		// This needs selectedTopicName to be non-null, because toString() is called on it.
		txtBannerHeading.setText(appglobals.selectedTopicName.toString());

		// Initialise the progress bar view.
		mProgressView = findViewById(R.id.pinboard_progress);

		// Initialise the list adapter
		PinboardListAdapter adapter = new PinboardListAdapter(
				PinboardActivity.this);
		// The adapter is built with only this activity, so whatever rows it shows come from the
		// globals rather than from anything passed in here.
		setListAdapter(adapter);
	}

	/**
	 * Handles taps on the banner; the header goes back.
	 * 
	 * @param v
	 */
	public void itemSelected(View v) {
		// One handler serves several clickable views, so it dispatches on the view id. Taps on any
		// other id are ignored.
		switch (v.getId()) {
		case R.id.layoutHeader:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	// ---------------------------------------------------------------
	// Item click handling
	// ---------------------------------------------------------------

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Call super
		super.onListItemClick(l, v, position, id);

		// Set the item selected to the application global so we can
		// invoke the correct view
		appglobals.selectedPinboardItem = appglobals.eLockerItemsList
				.get(position);

		// Launch the folder view activity
		if (appglobals.selectedPinboardItem.isFolder()) {
			// Launch the item view folder
			Intent i = new Intent(PinboardActivity.this,
					PinboardFolderViewActivity.class);
			startActivity(i);
		} else {
			// Launch the item view activity
			Intent i = new Intent(PinboardActivity.this,
					PinboardItemViewActivity.class);
			startActivity(i);
		}
	}

	// ---------------------------------------------------------------
	// Pinboard handling loadPinboard used by all pinboard instances
	// ---------------------------------------------------------------

	// Listener for the NearMeNow fragment which passes network calls back to
	// this activity
	@Override
	public void loadPinboard(String requestType,
			HashMap<String, Object> beacon) {

		// If not already loading start the LoadPinboardTask.
		if (this.mPinboardTask == null) {
			// Show the progress bar
			appglobals.showProgress(mProgressView, true);
			// Start the asynctask.
			mPinboardTask = new LoadPinboardTask(requestType,
					beacon, this, appglobals);
			// The task runs in the background. Its result comes back through
			// loadPinboardTaskComplete, which hides the progress bar again.
			mPinboardTask.execute();
		}
	}

	// Callback function for the LoadPinboardTask.
	@Override
	public void loadPinboardTaskComplete(String response, String requestType) {

		// If the Pinboard task is complete reset to null.
		mPinboardTask = null;

		// Hide the progress bar.
		appglobals.showProgress(mProgressView, false);

		// If no error occurred continue.
		if (response.contentEquals(getString(R.string.login_authfailed))
				|| response.contentEquals(getString(R.string.login_unknownhost))
				|| response.contentEquals(getString(R.string.no_network))) {
			// Something went wrong, display error to user.
			Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
		} else {

			// Open the next activity.
			openNextActivity(requestType);

			// If this is not a beacon load, close this activity unless it lists the items.
			if (!requestType.contentEquals("beacon") && (appglobals.eLockerItemsList == null
					|| appglobals.eLockerItemsList.size() <= 1)) {
				// A beacon load keeps this activity on the back stack. Any other request type
				// replaces it with the next screen, or closes it when nothing was found.
				finish();
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.stay_still);
			}
		}
	}

	// Once the pinboard task is complete determine which activity to open
	// next.
	public void openNextActivity(String requestType) {
		
		// When the cookie string is empty, nothing is opened and the generic error toast is shown
		// instead.
		if (!ApplicationGlobals.cookies.contentEquals("")) {

			// Pinboard items were found for the users selected
			// topic/location/regardless of source type, determine which
			// activity to open.
			if (appglobals.eLockerItemsList != null
					&& appglobals.eLockerItemsList.size() >= 1) {

				// Remove items in the pinboard list that are from the source
				// beacon_preview.
				int i = 1;

				// The index only advances when an item is kept, because a removal shifts the next
				// item into the same slot. For example, [a, beacon_preview_x, b] removes the item
				// at slot 2, and then slot 2 is checked again, now holding b.
				while (i <= appglobals.eLockerItemsList.size()) {

					// Remove beacon previews from the returned list.
					ElockerItem thisELockerItem = appglobals.eLockerItemsList
							.get(i - 1);
					if (thisELockerItem.getName().contains("beacon_preview")) {
						appglobals.eLockerItemsList.remove(i - 1);
					} else {
						i++;
					}
				}

				// The count is taken after the beacon previews are filtered out. None left is told,
				// more than one item stays listed here; otherwise the one item is opened directly.
				if (appglobals.eLockerItemsList.isEmpty()) {
					// The rows are told that the items are gone.
					setListAdapter(new PinboardListAdapter(PinboardActivity.this));
					Toast.makeText(getBaseContext(), R.string.no_pinboard_items_beacon,
						Toast.LENGTH_LONG).show();
				} else if (appglobals.eLockerItemsList.size() > 1) {

					// Multiple pinboard icons were returned so we want to
					// display them in this activity.

					// Initialise the action bar heading.
					TextView txtBannerHeading = (TextView) findViewById(R.id.textBannerHeading);
					txtBannerHeading
							.setText(appglobals.selectedTopicName.toString());

					// Initialise the list adapter
					PinboardListAdapter adapter = new PinboardListAdapter(
							PinboardActivity.this);
					// A new adapter makes the list show the filtered contents of eLockerItemsList.
					setListAdapter(adapter);

				} else {
					// Only one pinboard icon was found so we open up that
					// pinboard icon in the correct activity.
					appglobals.selectedPinboardItem = appglobals.eLockerItemsList
							.get(0);

					// Folders and single items open in different activities. Both read
					// selectedPinboardItem, which was set just above.
					if (appglobals.selectedPinboardItem.isFolder()) {
						// Open a pinboard folder root.
						Intent intent = new Intent(PinboardActivity.this,
								PinboardFolderViewActivity.class);
						startActivity(intent);
					} else {
						// Open a pinboard item.
						Intent intent = new Intent(PinboardActivity.this,
								PinboardItemViewActivity.class);
						startActivity(intent);
					}
					// Close this calling activity
					this.finish();
					// The single item replaces this screen, so going back skips the one-row list.
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.stay_still);
				}
			} else {
				// No pinboards were found given the users selected location/topic; the rows are
				// told that the items are gone.
				setListAdapter(new PinboardListAdapter(PinboardActivity.this));
				if (requestType.contentEquals("beacon")) {
					// The message depends on whether the request came from a beacon or from a
					// topic.
					Toast.makeText(getBaseContext(), R.string.no_pinboard_items_beacon,
						Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getBaseContext(), R.string.no_pinboard_items_topic,
					Toast.LENGTH_LONG).show();
				}
			}
                } else {
                    Toast.makeText(getBaseContext(), R.string.pinboard_othererror, Toast.LENGTH_LONG).show();
                }
	}

	/**
	 * Close activity.
	 */
	@Override
	public void onBackPressed() {
		// super call
		super.onBackPressed();
		// finish() and the slide-out transition run after super, so the exit always uses this
		// animation pair.
		finish();
		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
	}
}
