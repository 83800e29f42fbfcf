/*
 * Finds site beacons near the device and shows them in a grid, with a count label and an animated
 * icon that toggle the grid. The fragment binds to the AltBeacon service once Bluetooth and
 * location permission check out, then ranges every beacon in view. Each scan is matched against
 * the site beacon list held in ApplicationGlobals and merged into the shared
 * appglobals.nearMeNowBeaconsList. That list keeps recently seen beacons for a retention window
 * and is sorted by distance before it drives the count, thumbnail task and grid adapter. Picking a
 * grid item records the selection in the globals and hands it to the host activity through
 * LoadPinboardInterface.
 */
package com.cyvotro.adelaide_uni;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSDictionary;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.BeaconThumbnailListener;
import com.cyvotro.adelaide_uni.helpers.BeaconThumbnailTask;
import com.cyvotro.adelaide_uni.helpers.NearMeNowAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.ArmaRssiFilter;

/**
 * Also acts as the BeaconConsumer, so the beacon service binds through this fragment's bindService
 * and unbindService, which pass through to the activity.
 */
public class NearMeNowFragment extends Fragment implements AdapterView.OnItemClickListener,  BeaconThumbnailListener, View.OnClickListener, BeaconConsumer {

	private static final String TAG = "NearMeNowFragment";
	ApplicationGlobals appglobals;
	/**
	 * These view references are static, so every instance shares them; onCreateView and onResume
	 * reassign them from the current layout before they are used.
	 */
	protected static TextView textBeaconCount = null;
	protected static RelativeLayout layoutAssistant = null;
	protected static GridView beacon_grid = null;

	/**
	 * Values stored under the "stillInRange" key of each beacon map; only entries holding
	 * BEACON_IN_RANGE survive a scan.
	 */
	private static final int BEACON_IN_RANGE = 1;
	private static final int BEACON_OUT_OF_RANGE = 2;
	
	private Activity activity;

	private BeaconManager beaconManager;


	private static final long BEACON_BETWEEN_SCAN_PERIOD = 0l;
	private static final long BEACON_SCAN_PERIOD = 4000l;
	/**
	 * Milliseconds an in-range beacon stays listed after it was last stamped, even when a scan
	 * misses it.
	 */
	private static final long BEACON_RETENTION_TIME = 11000l;

	protected static WebView webAnimatedIcon = null;
	
	MediaPlayer mPlayer;

	private static final int PERMISSION_REQUEST_COARSE_LOCATION = 1;

	/**
	 * Must be implemented by the host activity; both onAttach overloads throw ClassCastException
	 * otherwise, so mCallback is set before any item click.
	 */
	public interface LoadPinboardInterface {
		public void loadPinboard(String id, HashMap<String, Object> beaconInfo);
	}

	@TargetApi(Build.VERSION_CODES.M)
	public void onAttach(Context context) {
		super.onAttach(context);

		// Keeps an activity set earlier; onCreateView later overwrites it with getActivity() in
		// any case.
		if (activity == null) {
			activity = (Activity) context;
		}

		try {
			mCallback = (LoadPinboardInterface) activity;
		}
		catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement LoadPinboardInterface");
		}

	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof LoadPinboardInterface)) {
			throw new ClassCastException(activity.toString()
					+ " must implement NearMeNowFragment.LoadPinboardInterface");
		}

		mCallback = (LoadPinboardInterface) activity;
	}
	
	private LoadPinboardInterface mCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The manager is a per-application singleton, so each onCreate adds one more parser to the
		// same shared parser list.
		beaconManager = BeaconManager.getInstanceForApplication(getActivity());



		// The identifier fields this layout extracts are what getId1, getId2 and getId3 return in
		// the matching code below.
		beaconManager.getBeaconParsers().add(new BeaconParser().
				setBeaconLayout("m:0-3=4c000215,i:4-19,i:20-21,i:22-23,p:24-24"));
	}

	@SuppressWarnings("rawtypes")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_near_me_now, container, false);

		appglobals = (ApplicationGlobals)getActivity().getApplication();
		
		activity = getActivity();

			// Binding only after the Bluetooth and permission checks pass keeps ranging off until
			// support is confirmed; the list is emptied first so the first scan starts from
			// nothing.
			if(verifyBluetooth(true)){				
				appglobals.nearMeNowBeaconsList = new ArrayList<HashMap<String, Object>>();
					beaconManager.bind(this);
			}

		layoutAssistant = (RelativeLayout) rootView.findViewById(R.id.layoutAssistant);
		layoutAssistant.setOnClickListener(this);
		textBeaconCount = (TextView) rootView.findViewById(R.id.text_beacon_count);
		textBeaconCount.setOnClickListener(this);
		beacon_grid = (GridView)rootView.findViewById(R.id.beacon_grid);
		beacon_grid.setVisibility(View.GONE);
		beacon_grid.setOnItemClickListener(this);

		webAnimatedIcon = (WebView)rootView.findViewById(R.id.webAnimatedIcon);
		webAnimatedIcon.setVisibility(View.VISIBLE);	    
		WebSettings webSettings = webAnimatedIcon.getSettings();
		// JavaScript is enabled so the bundled eye.html animation can run; the page is a local
		// asset, not a remote URL.
		webSettings.setJavaScriptEnabled(true);
		webAnimatedIcon.setPadding(0,0,0,0);
		webAnimatedIcon.setVerticalScrollBarEnabled(false);
		webAnimatedIcon.setHorizontalScrollBarEnabled(false);
		webAnimatedIcon.setBackgroundColor(Color.TRANSPARENT);
		webAnimatedIcon.setInitialScale(1);
		webAnimatedIcon.getSettings().setLoadWithOverviewMode(true);
		webAnimatedIcon.getSettings().setUseWideViewPort(true);
		webAnimatedIcon.loadUrl("file:///android_asset/eye/eye.html");
		// Returning true consumes every touch, so the WebView never scrolls or zooms; only a
		// finger lift toggles the grid.
		webAnimatedIcon.setOnTouchListener(
				new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						int action = event.getAction();

						switch (action) {
						case MotionEvent.ACTION_UP:
							hideShowAssistant();
							break;

						default:
							break;
						}
						return true;
					}
				}
				);  


		// The list is only non-empty here when the reset above was skipped, for example when
		// verifyBluetooth returned false and an earlier list remains in the globals.
		if(appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0) {
			beaconThumbTask = new BeaconThumbnailTask(this,appglobals);
			beaconThumbTask.execute();
	        beacon_grid.setAdapter(new NearMeNowAdapter(getActivity(),appglobals.nearMeNowBeaconsList));
		}	       
        
        rootView.setOnClickListener(this);	        
		
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if(appglobals.nearMeNowBeaconsList != null)
			updateBeaconCount(appglobals.nearMeNowBeaconsList.size());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// All three views toggle the grid the same way; other ids are ignored.
		case R.id.fragmentNearMeNow:
			hideShowAssistant();
			break;
		case R.id.layoutAssistant:
			hideShowAssistant();
			break;
		case R.id.text_beacon_count:
			hideShowAssistant();
			break;
		}
	}

	/**
	 * Hides a visible grid; shows it only when the list has entries and the count label does not
	 * read "0", so an empty scan never opens an empty grid.
	 */
	private void hideShowAssistant() {
		if(beacon_grid.getVisibility() == View.VISIBLE) {
			beacon_grid.setVisibility(View.GONE);
		} else {
			if(appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0 && !textBeaconCount.getText().toString().contentEquals("0")) {
				beacon_grid.setVisibility(View.VISIBLE);
		        // A fresh adapter is built on each show so the grid reflects the list object
		        // currently in the globals, which each scan replaces.
		        beacon_grid.setAdapter(new NearMeNowAdapter(getActivity(),appglobals.nearMeNowBeaconsList));
		        
			}
		}
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) 
	{
		// Clicks are ignored while the activity's pinboard progress view is visible, which blocks
		// a second load from starting during one in progress.
		final View rootProgressView = getActivity().findViewById(R.id.pinboard_progress);

		if(rootProgressView.getVisibility() != View.VISIBLE) {
			switch (parent.getId()) {
			case R.id.beacon_grid:
				
				if(appglobals.nearMeNowBeaconsList != null && !appglobals.nearMeNowBeaconsList.isEmpty()) {
					
			        HashMap<String, Object> selectedBeacon = appglobals.nearMeNowBeaconsList.get(position);
			        
			        appglobals.selectedTopicName = selectedBeacon.get("name").toString();
					
					String majorId = String.valueOf(appglobals.nearMeNowBeaconsList.get(position).get("majorId"));
					String minorId = String.valueOf(appglobals.nearMeNowBeaconsList.get(position).get("minorId"));
					String uuid = String.valueOf(appglobals.nearMeNowBeaconsList.get(position).get("uuid"));
					// Builds the same lowercase uuid_major_minor form stored under "beaconID"; for
					// uuid "ABC", major 1, minor 2 it gives "abc_1_2".
					String beaconId = (uuid + "_" + majorId + "_" + minorId).toLowerCase();	
					appglobals.selectedBeaconId = beaconId;
					// The activity receives the whole beacon map, not only the id, with "beacon"
					// as the kind of pinboard to load.
					mCallback.loadPinboard("beacon",selectedBeacon);
				} else {
					// An empty or null list reaching a click is replaced with a new empty list,
					// and the grid and count are refreshed to show zero.
					appglobals.nearMeNowBeaconsList = new ArrayList<HashMap<String, Object>>();
					
					beacon_grid.setAdapter(new NearMeNowAdapter(getActivity(),appglobals.nearMeNowBeaconsList));			
					updateBeaconCount(appglobals.nearMeNowBeaconsList.size());
				}
			break;
			}
		}
	}
	
	@SuppressWarnings("deprecation")
	public boolean verifyBluetooth(boolean showAlert) {

		try {
			// checkAvailability returning false means Bluetooth is present but off; a
			// RuntimeException from it lands in the catch below.
			if (!BeaconManager.getInstanceForApplication(getActivity()).checkAvailability()) {
				appglobals.beaconSupportEnabled = false;
				// The toast is limited to hosts whose toString contains "MenuActivity", so other
				// activities check silently.
				if(showAlert && activity.toString().contains("MenuActivity")) {
					Toast.makeText(getApplicationContext(), R.string.bluetooth_disabled, Toast.LENGTH_LONG).show();					
				}									
			}
			else {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// On Android 6 and later, a missing coarse location permission with showAlert
					// set shows an explanation dialog; dismissing it asks for the permission.
					if (getActivity().checkSelfPermission(
							Manifest.permission.ACCESS_COARSE_LOCATION)
							!= PackageManager.PERMISSION_GRANTED &&
							showAlert) {
						// This branch leaves beaconSupportEnabled as it was, so the method returns
						// the previous value and the real outcome arrives later in
						// onRequestPermissionsResult.
						final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getString(R.string.location_access_title));
						builder.setMessage(getString(R.string.location_access_body));
						builder.setPositiveButton(android.R.string.ok, null);
						builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
										PERMISSION_REQUEST_COARSE_LOCATION);
							}
						});
						builder.show();
					}
					else{
						appglobals.beaconSupportEnabled = true;
					}
				}
				else{
					appglobals.beaconSupportEnabled = true;
				}
			}
		} catch (RuntimeException e) {
			if(showAlert && activity.toString().contains("MenuActivity")) {
				Toast.makeText(getApplicationContext(), R.string.bluetoothLE_unavailable, Toast.LENGTH_LONG).show();					
			}					

			appglobals.beaconSupportEnabled = false;

		}
		// The shared flag is both the result and the state onResume reads when deciding whether to
		// rebind.
		return appglobals.beaconSupportEnabled;
	}

	@Override
	public void onBeaconServiceConnect() {
		// The ARMA filter smooths RSSI readings; a speed of 0.5 sets how strongly each new reading
		// moves the running value, and this affects the distances used for zones and sorting.
		BeaconManager.setRssiFilterImplClass(ArmaRssiFilter.class);
		ArmaRssiFilter.setDEFAULT_ARMA_SPEED(0.5);
		beaconManager.setRangeNotifier(new RangeNotifier() {
			@Override
			public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
				// Each callback builds a fresh list and swaps it into the globals at the end;
				// previousNearMeNowBeaconsList holds the same object that isBeaconOursAndInRange
				// adds to and updates during this scan.
				ArrayList<HashMap<String, Object>> newNearMeNowBeaconsList = new ArrayList<HashMap<String, Object>>();
				ArrayList<HashMap<String, Object>> previousNearMeNowBeaconsList = appglobals.nearMeNowBeaconsList;

				if (beacons.size() > 0) {
					Log.i(TAG, "Found " + beacons.size() + " beacons nearby");
					for (Beacon beacon : beacons) {
						// The check also updates or inserts the beacon's map in the global list,
						// so the inner loop below can then find it with its new stamp and range
						// state.
						if (isBeaconOursAndInRange(beacon)) {
							for (int i1 = 1; i1 <= appglobals.nearMeNowBeaconsList.size(); i1++) {
								HashMap<String, Object> previouslyDiscoveredBeacon = appglobals.nearMeNowBeaconsList.get(i1 - 1);
								// Both ids are joined without separators, unlike "beaconID", so
								// they only need to agree with each other.
								String beaconId = (beacon.getId1().toString() + beacon.getId2().toString() + beacon.getId3().toString()).toLowerCase();
								String beaconInListId = (previouslyDiscoveredBeacon.get("uuid").toString()
										+ previouslyDiscoveredBeacon.get("majorId").toString()
										+ previouslyDiscoveredBeacon.get("minorId").toString()).toLowerCase();
								int previousStillInRange = (Integer) previouslyDiscoveredBeacon.get("stillInRange");
								// A beacon seen but outside its zone is left out here; it can
								// still return through the retention loop if an earlier scan left
								// it marked in range.
								if (beaconId.contentEquals(beaconInListId) && previousStillInRange == BEACON_IN_RANGE) {
									newNearMeNowBeaconsList.add(previouslyDiscoveredBeacon);
									break;
								}
							}
						}
					}
					appglobals.nearMeNowBeaconsList = newNearMeNowBeaconsList;
				} else {
					// With no beacons the global list is not replaced here, and only the retention
					// loop fills the new list.
					Log.i(TAG, "ZERO BEACONS IN SCAN");
				}

				// Keep in-range beacons missing from this scan until the retention time has passed
				for (int i = 1; i <= previousNearMeNowBeaconsList.size(); i++) {
					HashMap<String, Object> previouslyDiscoveredBeacon = previousNearMeNowBeaconsList.get(i - 1);
					int previousStillInRange = (Integer) previouslyDiscoveredBeacon.get("stillInRange");
					if (previousStillInRange == BEACON_IN_RANGE) {
						long previousTimestamp = (Long) previouslyDiscoveredBeacon.get("timestamp");
						Date now = new Date();
						// Example: an entry stamped 9000 ms ago passes the 11000 ms limit and is
						// kept, while one stamped 12000 ms ago is dropped from the new list.
						if (now.getTime() - previousTimestamp <= BEACON_RETENTION_TIME) {
							boolean alreadyInList = false;
							String previouslyDiscoveredBeaconId = previouslyDiscoveredBeacon.get("beaconID").toString();
							// Compares by "beaconID" so an entry already copied by the scan loop
							// above is not added twice.
							for (int x = 1; x <= newNearMeNowBeaconsList.size(); x++) {
								String newNearMeNowIdCheck = newNearMeNowBeaconsList.get(x - 1).get("beaconID").toString();
								if (previouslyDiscoveredBeaconId.contentEquals(newNearMeNowIdCheck)) {
									alreadyInList = true;
									break;
								}
							}
							if (!alreadyInList) {
								newNearMeNowBeaconsList.add(previouslyDiscoveredBeacon);
							}
						}
					}
				}

				// Sorted nearest first; every map gets a Double "distance" when it is created,
				// which is what the cast relies on.
				Collections.sort(newNearMeNowBeaconsList, new Comparator<Map<String, Object>>() {
					@Override
					public int compare(Map<String, Object> o1, Map<String, Object> o2) {
						return Double.compare((Double) o1.get("distance"), (Double) o2.get("distance"));
					}
				});

				appglobals.nearMeNowBeaconsList = newNearMeNowBeaconsList;
				// Publishes the merged list and refreshes the count, thumbnails and grid.
				updateBeaconCount(appglobals.nearMeNowBeaconsList.size());
			}
		});

		try {
			// A region with all ids null matches every beacon, so filtering to site beacons
			// happens in isBeaconOursAndInRange, not in the scan.
			beaconManager.startRangingBeaconsInRegion(new Region("TopicMenuRanging", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the beacon matches a site beacon by uuid, major and minor compared without
	 * case, and as a side effect records it in the global list with a fresh timestamp and range
	 * state.
	 */
	private boolean isBeaconOursAndInRange(final Beacon beacon)
	{
		boolean ourBeacon = false;
		
    	// Stops at the first match: once ourBeacon is set the map is built and the method returns,
    	// so later site entries are not checked.
    	if(appglobals.siteBeaconList != null && appglobals.siteBeaconList.count() > 0) {
      		for(int i=1;i<=appglobals.siteBeaconList.count();i++){		                			
      			int beaconRange = BEACON_OUT_OF_RANGE;
      			String uuid = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("uuid"));
      			String majorId = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("majorId"));
          		String minorId = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("minorId"));
          		String name = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("name"));
          		String validZones = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("validZones"));
          		String typeId = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("typeId"));
          		String storeTargetId = String.valueOf(((NSDictionary)appglobals.siteBeaconList.objectAtIndex(i-1)).objectForKey("storeTargetId"));
          		
          		double beaconDistance = 0;
          		int beaconRssi = 0;
          		int beaconTx = 0;

            	if(uuid != null) {

          			if(uuid.equalsIgnoreCase(String.valueOf(beacon.getId1())) 
          				&& majorId.equalsIgnoreCase(String.valueOf(beacon.getId2()))
          				&& minorId.equalsIgnoreCase(String.valueOf(beacon.getId3()))) {
                      	
          				ourBeacon = true;
            			beaconRssi = beacon.getRssi();
            			beaconTx = beacon.getTxPower();
            			beaconDistance = beacon.getDistance();
          				
          				boolean isBeaconInRange = false;
                		// The widest zone listed decides the limit because "3" is tested before
                		// "2" and "1"; validZones "2,3" uses BEACON_FAR_DISTANCE.
                		if(validZones.contains("3")) {
                			// A distance of exactly 0 never counts as in range, whatever the zone.
                			if(beaconDistance < appglobals.BEACON_FAR_DISTANCE && beaconDistance != 0)
            	        		isBeaconInRange = true;
            	        } else if(validZones.contains("2")) {
            	        	if(beaconDistance < appglobals.BEACON_NEAR_DISTANCE && beaconDistance != 0)
            	        		isBeaconInRange = true;
            	        } else if(validZones.contains("1")) {
            	        	if(beaconDistance < appglobals.BEACON_IMMEDIATE_DISTANCE  && beaconDistance != 0)
            	        		isBeaconInRange = true;
            	        }
						
          				if(isBeaconInRange)
          					beaconRange = BEACON_IN_RANGE;
          			}
                  	if(ourBeacon)
                  	{
                  		HashMap<String, Object> beaconMap = new HashMap<>();
                      	beaconMap.put("beaconID",(uuid+"_"+ majorId + "_" + minorId).toLowerCase());
	                	beaconMap.put("uuid", uuid);
	                	beaconMap.put("majorId", majorId);
	                	beaconMap.put("minorId", minorId);
	                	beaconMap.put("name", name);
	                	beaconMap.put("validZones",validZones);
	                	beaconMap.put("typeId",typeId);
	                	beaconMap.put("storeTargetId",storeTargetId);
	                	beaconMap.put("distance",beaconDistance);
	                	beaconMap.put("stillInRange",beaconRange);
	                	beaconMap.put("RSSI",beaconRssi);
	                	beaconMap.put("Tx",beaconTx);
	        	        // The preview URL starts empty.
	        	        beaconMap.put("previewUrl","");
	        	        Date now = new Date();
	                    beaconMap.put("timestamp",now.getTime());
	                    
	                	// When the list is empty the map is added even if out of range; the scan
	                	// loop then skips it because its stillInRange is not BEACON_IN_RANGE.
	                	if(appglobals.nearMeNowBeaconsList.size() == 0) {
	                		appglobals.nearMeNowBeaconsList.add(beaconMap);
	                	} else {
	                		boolean isAlreadyInNearMeNowList = false;
		                	// The loop does not break, so every entry with the same "beaconID"
		                	// gets the new distance, stamp and range state.
		                	for(int b=1;b<=appglobals.nearMeNowBeaconsList.size();b++){
		                		HashMap<String, Object> previouslyDiscoveredBeacon = appglobals.nearMeNowBeaconsList.get(b-1);
		                		String beaconId = (uuid+"_"+ majorId + "_" + minorId).toLowerCase();	                		
		                		if(beaconId.contentEquals((String) previouslyDiscoveredBeacon.get("beaconID"))) {
		                			previouslyDiscoveredBeacon.put("distance",beaconDistance);
		                			previouslyDiscoveredBeacon.put("timestamp",now.getTime());
		                			previouslyDiscoveredBeacon.put("stillInRange",beaconRange);
		                			previouslyDiscoveredBeacon.put("RSSI",beaconRssi);
		                			previouslyDiscoveredBeacon.put("Tx",beaconTx);
		                			appglobals.nearMeNowBeaconsList.set(b-1,previouslyDiscoveredBeacon);
		                			isAlreadyInNearMeNowList = true;
		                		} 	
		                	}
		                	
							// Unknown beacons join a non-empty list only when in range, which
							// keeps out-of-zone beacons from piling up.
							if(!isAlreadyInNearMeNowList && beaconRange == BEACON_IN_RANGE) {
			                	appglobals.nearMeNowBeaconsList.add(beaconMap);
							}
						}
	                	
	                	return ourBeacon;
                  	}
            	}
    		}           	
    	}
    	return ourBeacon;
	}

	private void playSound() {
		mPlayer.start();
	}

	protected BeaconThumbnailTask beaconThumbTask;
	
	@Override
	public void beaconThumbnailTaskComplete(String result) {
		// Clearing the reference stops onPause from cancelling a task that has already finished.
		beaconThumbTask = null;		
		// The task can finish after the fragment has left its activity; the grid is refreshed only
		// while it is still attached.
		if(getActivity() != null) {
			beacon_grid.setAdapter(new NearMeNowAdapter(getActivity(),appglobals.nearMeNowBeaconsList));
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case PERMISSION_REQUEST_COARSE_LOCATION: {
			// An empty grantResults array, which can happen when the request is interrupted, is
			// treated as a denial.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "coarse location permission granted");
				appglobals.beaconSupportEnabled = true;
				// Like onCreateView, the list is reset before binding so the first scan starts
				// empty.
				appglobals.nearMeNowBeaconsList = new ArrayList<HashMap<String, Object>>();
				beaconManager.bind(this);
			} else {
				// Clearing the flag keeps onResume from rebinding until permission is granted.
				appglobals.beaconSupportEnabled = false;
				final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getString(R.string.location_access_denied_title));
				builder.setMessage(getString(R.string.location_access_denied_body));
				builder.setPositiveButton(android.R.string.ok, null);
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				builder.show();
			}
			return;
		}
		}
	}

	public void onPause() {
		super.onPause();
		// Cancelling the thumbnail task and unbinding stop both jobs while the fragment is not in
		// front; onResume rebinds.
		if(beaconThumbTask != null)
			beaconThumbTask.cancel(true);
		if (beaconManager.isBound(this)) { 
			beaconManager.unbind(this);
		}
		if(beacon_grid.getVisibility() == View.VISIBLE) {
			beacon_grid.setVisibility(View.GONE);
		}
	};
	
	public void onResume() {
		super.onResume();
		
		// The static views are looked up again from the activity, since another instance may have
		// reassigned them.
		textBeaconCount = (TextView) getActivity().findViewById(R.id.text_beacon_count);
		textBeaconCount.setOnClickListener(this);
		beacon_grid = (GridView) getActivity().findViewById(R.id.beacon_grid);
		beacon_grid.setVisibility(View.GONE);
		beacon_grid.setOnItemClickListener(this);
		
		if(appglobals.nearMeNowBeaconsList != null)
			updateBeaconCount(appglobals.nearMeNowBeaconsList.size());
		// Rebinds only when support was confirmed earlier, so a denied permission or disabled
		// Bluetooth keeps ranging off.
		if (!beaconManager.isBound(this) && appglobals.beaconSupportEnabled) {
			beaconManager.bind(this);
		}

	};
	
	public void onDestroy() {
		  super.onDestroy();
		  // Unbinding is guarded by isBound because onPause may already have unbound.
		  if (beaconManager.isBound(this)) beaconManager.unbind(this);
		}

	/**
	 * This and the two service methods below are part of BeaconConsumer; each passes through to
	 * the host activity, so they require the fragment to be attached.
	 */
	@Override
	public Context getApplicationContext() {		
		return getActivity().getApplicationContext();
	}

	@Override
	public void unbindService(ServiceConnection serviceConnection) {
		getActivity().unbindService(serviceConnection);
		
	}

	@Override
	public boolean bindService(Intent intent, ServiceConnection serviceConnection,
			int mode) {
		return getActivity().bindService(intent, serviceConnection, mode);
		
	}	
	
	/**
	 * Called after each scan, so a new thumbnail task starts on every call while the list has
	 * entries, replacing the reference to any earlier one.
	 */
	public void updateBeaconCount(final int count) {
				
        if(appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0) {
        	beaconThumbTask = new BeaconThumbnailTask(this,appglobals);
        	beaconThumbTask.execute();
		}
        
    	if(getActivity() != null) {
    		// Ranging callbacks run off the main thread, so view updates are posted to the UI
    		// thread.
    		getActivity().runOnUiThread(new Runnable() {
    			public void run() {
    				TextView txtBeaconCount = (TextView) getView().findViewById(R.id.text_beacon_count);
    				txtBeaconCount.setText(String.valueOf(count));
    				
					// An empty list hides a visible grid; when the grid is hidden the toggle
					// cannot open it, because hideShowAssistant needs entries.
					if(appglobals.nearMeNowBeaconsList.size() == 0)
						hideShowAssistant();
					else {
						if(appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size() > 0) {							
							// A new adapter is set on each update so the grid shows the list
							// object that was just swapped in.
							beacon_grid.setAdapter(new NearMeNowAdapter(getActivity(),appglobals.nearMeNowBeaconsList));
						}
					}						
    			}
    		});
    	}
	}
	private class WebViewController extends WebViewClient {
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
