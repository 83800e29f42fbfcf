package com.cyvotro.adelaide_uni;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.LoadPinboardTask;
import com.cyvotro.adelaide_uni.item_models.ElockerItem;
import com.cyvotro.adelaide_uni.item_models.FunFactData;
import com.cyvotro.adelaide_uni.item_models.PinboardItemStrip;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Folder view activity.
 */
public class PinboardFolderViewActivity extends FragmentActivity implements
	View.OnClickListener, LoadPinboardTask.LoadPinboardListener {

	// Folder values
	private final String TAG = "PinboardFolderActivity";
	/**
	 * Shared state. selectedPinboardItem decides what this screen shows.
	 */
	private ApplicationGlobals appglobals;
	// Progress bar
	private View mProgressView;
	// Pinboard task
	private LoadPinboardTask mPinboardTask = null;
	
	/**
	 * Initialises the activity on creation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pinboard_folder_view);

		// Get app globals
		appglobals = ((ApplicationGlobals) getApplication());
		// Without a selected item nothing here can be drawn, so the app goes to the splash screen.
		// The return stops the rest of onCreate from running.
		if (appglobals.selectedPinboardItem == null) {
			// No item selected, initialise the application
			Intent i = new Intent(PinboardFolderViewActivity.this,
				SplashActivity.class);
			startActivity(i);

			// Close this calling activity
			finish();
			return;
		}
		
		// Initialise the progress bar view.
		mProgressView = findViewById(R.id.pinboard_progress);
		// Make sure it's hidden
		mProgressView.setVisibility(View.GONE);

		// Hide initial strip visibility until we know they're required.
		LinearLayout layoutOne = (LinearLayout) findViewById(R.id.layoutOne);
		// All four strip sections start hidden. Only the ones that get child items are made
		// visible further down.
		layoutOne.setVisibility(View.GONE);
		LinearLayout layoutTwo = (LinearLayout) findViewById(R.id.layoutTwo);
		layoutTwo.setVisibility(View.GONE);
		LinearLayout layoutThree = (LinearLayout) findViewById(R.id.layoutThree);
		layoutThree.setVisibility(View.GONE);
		LinearLayout layoutFour = (LinearLayout) findViewById(R.id.layoutFour);
		layoutFour.setVisibility(View.GONE);
		// Grab linear layout for each strip heading
		LinearLayout layoutLinearOneStrip = (LinearLayout) findViewById(R.id.layoutOneItems);
		LinearLayout layoutLinearTwoStrip = (LinearLayout) findViewById(R.id.layoutTwoItems);
		LinearLayout layoutLinearThreeStrip = (LinearLayout) findViewById(R.id.layoutThreeItems);
		LinearLayout layoutLinearFourStrip = (LinearLayout) findViewById(R.id.layoutFourItems);

		// Get the header views.
		TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
		WebView webViewDescription = (WebView) findViewById(R.id.webViewDescription);
		// Hide description until we know it's required.
		webViewDescription.setVisibility(View.GONE);
		TextView txtDetails = (TextView) findViewById(R.id.txtDetails);
		// Hide details until we know it's required.
		txtDetails.setVisibility(View.GONE);
		ImageView imgHeaderThumb = (ImageView) findViewById(R.id.imgHeaderThumb);

		// The margins below take pixels, so this is a raw pixel count. For example, MARGIN * 4
		// gives 40 px.
		int MARGIN = 10;

		// If a preview file was returned, load it into the header
		// thumbnail.
		if (appglobals.selectedPinboardItem.getPreviewUrl() != null
			&& !appglobals.selectedPinboardItem.getPreviewUrl()
				.isEmpty()) {
			// Picasso loads the image asynchronously into the header thumbnail.
			Picasso
				.with(PinboardFolderViewActivity.this)
				.load(
					appglobals.selectedPinboardItem
						.getPreviewUrl())
				.into(imgHeaderThumb);
		}

		// The summary and description are only read when templateData exists.
		if (appglobals.selectedPinboardItem.templateData != null) {

			// Set the text summary at the top of the list if one was
			// returned.
			if (appglobals.selectedPinboardItem.templateData
				.getSummary() != null) {
				txtDetails
					.setText(appglobals.selectedPinboardItem.templateData
						.getSummary());
				txtDetails.setVisibility(View.VISIBLE);
			}

			// Description
			if (!appglobals.selectedPinboardItem.templateData
				.getDescription().isEmpty()) {
				// The description is wrapped in HTML so the WebView can justify it and colour it
				// grey.
				String fontColor = "#666666";
				String justifiedDescription = "<html><body><p align=\"justify\"><font color=\""
					+ fontColor
					+ "\">"
					+ appglobals.selectedPinboardItem.templateData
						.getDescription()
					+ "</p></body></html>";
				// Turn carriage returns into HTML line breaks
				justifiedDescription = justifiedDescription.replaceAll(
					"\r", "<br>");
				// Load data into webview.
				webViewDescription
					.loadData(
						justifiedDescription
						, "text/html; charset=utf-8",
						"UTF-8");
				// No background for our webviews.
				webViewDescription.setBackgroundColor(Color.TRANSPARENT);
				// Together with the transparent background set just above, this shows the
				// description over the layout's own background.
				webViewDescription.setVisibility(View.VISIBLE);
			}
		}

		txtTitle.setText(appglobals.selectedPinboardItem.getName());
		// A TextView has to be selected for a marquee ellipsize to scroll.
		txtTitle.setSelected(true);

		// Fun facts
		if (appglobals.selectedPinboardItem.templateData != null
			&& !appglobals.selectedPinboardItem.templateData
			.getFunFactsTitle().isEmpty()) {

			// Create a new instance of fun fact fragment
			FunFactsFragment fragmentFunFacts = new FunFactsFragment();
			Bundle bundle = new Bundle();
			// Give the fragment the fun facts of the selected item.
			bundle.putSerializable("funFactsData",
				new FunFactData(
					appglobals.selectedPinboardItem.templateData
						.getFunFactsTitle(),
					appglobals.selectedPinboardItem.templateData
						.getFunFact1(),
					appglobals.selectedPinboardItem.templateData
						.getFunFact2(),
					appglobals.selectedPinboardItem.templateData
						.getFunFact3()));
			// The fun facts reach the fragment through its arguments Bundle as a Serializable.
			fragmentFunFacts.setArguments(bundle);

			// Get the support fragment manager
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager
				.beginTransaction();
			// replace, rather than add, leaves at most one fun facts fragment in the holder.
			fragmentTransaction.replace(
				R.id.frameLayoutFunFactsFragmentHolder,
				fragmentFunFacts);
			// Commit the updated display.
			fragmentTransaction.commit();

			// Make it visible
			findViewById(R.id.frameLayoutFunFactsFragmentHolder)
				.setVisibility(View.VISIBLE);
		}

		// Iterate through strips that have child items.
		if (!appglobals.selectedPinboardItem.getStripItemsList().isEmpty()) {

			// Iterate through all strip folders adding their associated
			// items.
			int stripIndex = 1;

			// stripIndex counts only strips that have children. The first four such strips fill
			// the four sections. A fifth or later strip gets no layout, so its items are skipped.
			for (PinboardItemStrip thisStripItem : appglobals.selectedPinboardItem
				.getStripItemsList()) {

				if (!thisStripItem.getChildItems().isEmpty()) {

					// Has child items, so display the section.
					LinearLayout layoutLinearThisStrip = null;
					switch (stripIndex) {
					case 1:
						layoutLinearThisStrip = layoutLinearOneStrip;
						TextView txtOneHeading = (TextView) findViewById(R.id.textOneHeading);
						txtOneHeading.setText(thisStripItem
							.getName());
						layoutOne
							.setVisibility(View.VISIBLE);
						break;
					case 2:
						layoutLinearThisStrip = layoutLinearTwoStrip;
						TextView txtTwoHeading = (TextView) findViewById(R.id.textTwoHeading);
						txtTwoHeading.setText(thisStripItem
							.getName());
						layoutTwo
							.setVisibility(View.VISIBLE);
						break;
					case 3:
						layoutLinearThisStrip = layoutLinearThreeStrip;
						TextView txtThreeHeading = (TextView) findViewById(R.id.textThreeHeading);
						txtThreeHeading.setText(thisStripItem
							.getName());
						layoutThree
							.setVisibility(View.VISIBLE);
						break;
					case 4:
						layoutLinearThisStrip = layoutLinearFourStrip;
						TextView txtFourHeading = (TextView) findViewById(R.id.textFourHeading);
						txtFourHeading.setText(thisStripItem
							.getName());
						layoutFour
							.setVisibility(View.VISIBLE);
						break;
					default:
						break;
					}
					// This is incremented only for non-empty strips, so an empty strip does not
					// use up a section.
					stripIndex++;

					// Add the ELockerItems for this strip
					if (layoutLinearThisStrip != null) {

						// Sort child items list.
						ArrayList<ElockerItem> sortedELockerItemsList = new ArrayList<>();
						// The children are copied so that sorting does not reorder the item's own
						// list.
						for (ElockerItem stripChildItems : thisStripItem
							.getChildItems()) {
							sortedELockerItemsList.add(stripChildItems);
						}

						if (thisStripItem.getChildItems().size() > 1) {
							Collections.sort(sortedELockerItemsList,
								new Comparator<ElockerItem>() {
									@Override
									public int compare(
										ElockerItem o1,
										ElockerItem o2) {
										// When both names start with an integer before "_", they
										// are compared by that number. For example, "2_a" sorts
										// before "10_b", whereas alphabetic order would put "10_b"
										// first. A name with a numeric prefix comes before one
										// without; two names without are compared whole.
										String ob1NumberCheckString;
										String ob2NumberCheckString;
										boolean useNumberSort = false;
										Integer ob1Number = null;
										Integer ob2Number = null;

										// Check to see if first is number.
										if (o1.getName()
											.contains("_")) {

											ob1NumberCheckString = o1
												.getName()
												.substring(
													0,
													o1.getName()
														.indexOf(
															"_"));
											if (appglobals.isInteger(ob1NumberCheckString)) {
												useNumberSort = true;
												ob1Number = Integer
													.parseInt(ob1NumberCheckString);
											}
										}

										// Check to see if second is number.
										if (o2.getName()
											.contains("_")) {

											ob2NumberCheckString = o2
												.getName()
												.substring(
													0,
													o2.getName()
														.indexOf(
															"_"));
											if (appglobals.isInteger(ob2NumberCheckString)) {
												useNumberSort = true;
												ob2Number = Integer
													.parseInt(ob2NumberCheckString);
											}
										}

										// Number order only when both names have a number.
										if (ob1Number != null && ob2Number != null) {
											return ob1Number
												.compareTo(ob2Number);
										} else if (useNumberSort) {
											return ob1Number != null ? -1 : 1;
										} else {
											// Use alphabetic order.
											return o1.getName()
												.compareTo(
													o2.getName());
										}
									}
								});
						}

						// If the first item of the strip is an audio file it
						// goes into the audio player instead of the strip.
						int itemId = 1;
						// itemId is 1-based and also becomes the icon's view id. Only an audio
						// file in the very first position goes to the player.
						for (ElockerItem thisELockerItem : sortedELockerItemsList) {

							// If it's an audio file in the first position,
							// place it into the audio view.
							if (itemId == 1 && appglobals.checkEndsWithInStringArray(thisELockerItem.getName().toLowerCase(),
								getResources().getStringArray(R.array.fileEndingAudio))) {
								// Create the audio player fragment.
								AudioPlayerFragment fragmentAudioPlayer = new AudioPlayerFragment();
								Bundle bundle = new Bundle();
								// Give the fragment the audio file url.
								bundle.putString("audioUrl", thisELockerItem.getFileViewUrl());
								fragmentAudioPlayer.setArguments(bundle);

								// Get the support fragment manager
								FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
								fragmentTransaction.replace(R.id.audio_fragment_container, fragmentAudioPlayer);

								// Commit the updated display.
								fragmentTransaction.commit();
								// Make it visible
								findViewById(R.id.audio_fragment_container).setVisibility(View.VISIBLE);
							} else {

								// Display icons
								// Trim the title to remove .ext.
								appglobals.checkAndTrimExtension(thisELockerItem.getName());

								// Set up relative layout.
								RelativeLayout itemRelativeLayout = new RelativeLayout(this);

								// Set layout size to match text height.
								LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
									LinearLayout.LayoutParams.WRAP_CONTENT,
									LinearLayout.LayoutParams.WRAP_CONTENT);

								// Left 40, top 10 and right 20 pixels around each item in the
								// strip.
								llp.setMargins(MARGIN * 4, MARGIN, MARGIN * 2, 0);

								// Calculate scale independent pixel size based on screen size.
								int iconSize = (int) TypedValue.applyDimension(
									TypedValue.COMPLEX_UNIT_SP,
									getResources().getInteger(R.integer.icon_folder_item_size),
									getResources().getDisplayMetrics());

								// Setup icon.
								ImageView imgView = new ImageView(this);
								// Create a placeholder resource.
								int placeHolderPicture = appglobals.getIconTypeResourceID(thisELockerItem.getName());

								imgView.setImageResource(placeHolderPicture);
								// An id is needed for the BELOW rule that places the caption. The
								// ids repeat across strips, but each rule resolves inside its own
								// RelativeLayout.
								imgView.setId(itemId);
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
									iconSize, iconSize);
								lp.setMargins(MARGIN, 0, MARGIN, 0);
								// Set the tag available onclick.
								imgView.setTag(thisELockerItem);
								// we want to use the onClick function of this class
								imgView.setOnClickListener(this);
								imgView.setLayoutParams(lp);
								itemRelativeLayout.addView(imgView);

								TextView textThisItemName = new TextView(
									this);
								// A non-empty summary is preferred over the heading as the
								// caption; without template data the name is the caption.
								if (thisELockerItem.templateData == null) {
									textThisItemName.setText(thisELockerItem.getName());
								} else if (thisELockerItem.templateData
									.getSummary().isEmpty()) {
									textThisItemName
										.setText(thisELockerItem.templateData
											.getHeading());

								} else {
									textThisItemName
										.setText(thisELockerItem.templateData
											.getSummary());
								}
								RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
									iconSize,
									RelativeLayout.LayoutParams.WRAP_CONTENT);
								// Margin to put text below the icon.
								lp1.setMargins(MARGIN, MARGIN * 2, MARGIN, 0);
								// Layout below the icon.
								lp1.addRule(RelativeLayout.BELOW, imgView.getId());
								textThisItemName.setTextColor(getResources().getColor(R.color.pinboard_text));
								textThisItemName.setSingleLine(false);
								textThisItemName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
								textThisItemName.setLayoutParams(lp1);
								itemRelativeLayout.addView(textThisItemName);
								layoutLinearThisStrip.addView(itemRelativeLayout);
								/* Force the layout to update */
								layoutLinearThisStrip.requestLayout();

								// Set thumbnail images
								if (thisELockerItem.getPreviewUrl() != null) {
									// The type icon stays as the placeholder until the preview
									// loads. It is then scaled to fill the square icon.
									Picasso
										.with(PinboardFolderViewActivity.this)
										.load(thisELockerItem.getPreviewUrl()).placeholder(placeHolderPicture)
										.fit().centerCrop().into(imgView);
								}
							}
							// This also advances after an audio item, so only the first position
							// can become audio.
							itemId++;
						}
					}
				}
			}
		}
	}

	/**
	 * Get for on click listener for the relative folder strip item views.
	 * 
	 * @param v
	 */
	@Override
	public void onClick(View v) {
		// Pinboard item associated.
		appglobals.selectedPinboardItem = (ElockerItem) v.getTag(); 
		// Launch pinboard view activity.
		Intent i = new Intent(
				PinboardFolderViewActivity.this,
				PinboardItemViewActivity.class);
		// The tapped item, carried in the view tag, becomes the selection that the item view
		// reads.
		startActivity(i);
	}

	/**
	 * Handles taps on the banner while not loading; the header closes the
	 * activity.
	 * 
	 * @param v
	 */
	public void itemSelected(View v) {

		// Header taps are ignored while a load is showing the progress bar.
		if (mProgressView.getVisibility() != View.VISIBLE) {
			switch (v.getId()) {
			case R.id.layoutHeader:
				// Close this activity.
				finish();
				overridePendingTransition(R.anim.stay_still,
					R.anim.slide_out_right);
				break;
			default:
				break;
			}
		}
	}
	
	// ---------------------------------------------------------------
	// Pinboard handling loadPinboard used by all pinboard instances
	// ---------------------------------------------------------------

	// Starts loading the pinboard items for the given request.
	public void loadPinboard(String requestType,
			HashMap<String, Object> beacon) {

		// If not already loading start the LoadPinboardTask.
		if (this.mPinboardTask == null) {
			// Show the progress bar
			appglobals.showProgress(mProgressView, true);
			// Start the asynctask.
			mPinboardTask = new LoadPinboardTask(requestType,
					beacon, this, appglobals);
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
		if (response.contentEquals(getString(R.string.login_unknownhost))
				|| response.contentEquals(getString(R.string.no_network))) {
			// Something went wrong, display error to user.
			Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();
		} else {
			// An authentication failure sends the user back to the splash screen instead of just
			// showing a toast.
			if (response.contentEquals(getString(R.string.login_authfailed))) {
				// Authentication error, redirect back to the splash activity.
				
				Toast.makeText(getBaseContext(), getString(R.string.session_expired_redirect), 
						Toast.LENGTH_LONG).show();	
				redirectToSplash();
				
			} else {
				// Open the next activity.
				openNextActivity(requestType);
			}
		}
	}

	// Once the pinboard task is complete determine which activity to open
	// next.
	public void openNextActivity(String requestType) {
		// Pinboard items were found for the users selected
		// topic/location/regardless of source type, determine which
		// activity to open.
		if (appglobals.eLockerItemsList != null
				&& appglobals.eLockerItemsList.size() >= 1) {

			// Only exactly one result navigates anywhere. More than one result leaves this screen
			// unchanged.
			if (appglobals.eLockerItemsList.size() == 1) {

				appglobals.selectedPinboardItem = appglobals.eLockerItemsList
						.get(0);

				// Only one pinboard icon was found so we open up that
				// pinboard icon in the correct activity.
				if (appglobals.selectedPinboardItem.isFolder()) {
					// Open a pinboard folder root.
					Intent i = new Intent(PinboardFolderViewActivity.this,
							PinboardFolderViewActivity.class);
					// This extra tells the opened activity where it was launched from.
					i.putExtra(ApplicationGlobals.TRAIL_ACTIVITY_BUNDLE_TAG, true);
					startActivity(i);
					// Close this calling activity
					this.finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.stay_still);
				} else {
					// Open a pinboard item.
					Intent i = new Intent(PinboardFolderViewActivity.this,
							PinboardItemViewActivity.class);
					i.putExtra(ApplicationGlobals.TRAIL_ACTIVITY_BUNDLE_TAG, true);
					startActivity(i);
					// Close this calling activity
					this.finish();
					overridePendingTransition(R.anim.slide_in_right,
							R.anim.stay_still);
				}
			}
		} else {
			// No pinboards were found given the users selected location/topic
			Toast.makeText(getBaseContext(), R.string.no_pinboard_items_topic,
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Redirects the user to the splash activity and closes this one.
	 */
	private void redirectToSplash() {
		// The splash screen is started before this activity closes itself.
		Intent i = new Intent(PinboardFolderViewActivity.this,
				SplashActivity.class);
		startActivity(i);
		// Close this calling activity
		finish();
	}
	
	/**
	 * Close activity.
	 */
	@Override
	public void onBackPressed() {
		// super call
		super.onBackPressed();
		// finish() and the slide-out animation run after super, matching the header close.
		finish();
		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
	}
}
