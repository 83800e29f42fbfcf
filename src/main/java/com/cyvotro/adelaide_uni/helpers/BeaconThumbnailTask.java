package com.cyvotro.adelaide_uni.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Async Task that extracts item thumbnails for beacons.
 */
public class BeaconThumbnailTask extends AsyncTask<Void,Void,String> {

    // private vars
    private static ApplicationGlobals appglobals; // application variables
    /**
     * Held for the task's lifetime and called once the background work ends, so it must stay valid
     * until then.
     */
    private BeaconThumbnailListener listener; // async callback listener
    /**
     * Stays null when the globals list was null or empty at construction, which makes
     * doInBackground do nothing.
     */
    private ArrayList<HashMap<String, Object>> localNearMeNowBeaconsList = null;

    // Constructor
    public BeaconThumbnailTask(BeaconThumbnailListener listener, ApplicationGlobals _appglobals) {
        // initialise vars
        appglobals = _appglobals;
        this.listener = listener;

        // Keep a reference to the application globals list of beacons, if it has any entries
        if(appglobals.nearMeNowBeaconsList != null && appglobals.nearMeNowBeaconsList.size()>0){
            // This keeps the same list object as the globals, not a copy, so previewUrl writes
            // made below are visible through both references.
            localNearMeNowBeaconsList = appglobals.nearMeNowBeaconsList;
        }
    }

    /**
     * Runs off the UI thread; the beacon maps it edits are shared with the adapter without any
     * locking.
     */
    @Override
    protected String doInBackground(Void... params) {

        if(appglobals.isOnline() && localNearMeNowBeaconsList != null && localNearMeNowBeaconsList.size()>0 && !isCancelled()){
            // Make a request to the eLocker to obtain item-thumbnails for beacons.
            for (int i = 1; i <= localNearMeNowBeaconsList.size(); i++) {
                // The == compares references, so only a previewUrl holding the same "" instance as
                // this literal is looked up; beacons already set to a URL or "dummyURL" are
                // skipped.
                if (localNearMeNowBeaconsList.get(i-1).get("previewUrl") == "" && !isCancelled()) {
                    // Each parameter below is for the lookup request to parse into the XML
                    // formatted to request from the eLocker
                    boolean beaconPreviewFound = false;
                    // String.valueOf turns a missing key into "null", which then goes into the
                    // request as-is.
                    String majorId = String.valueOf(localNearMeNowBeaconsList.get(i - 1).get("majorId"));
                    String minorId = String.valueOf(localNearMeNowBeaconsList.get(i - 1).get("minorId"));
                    String typeId = String.valueOf(localNearMeNowBeaconsList.get(i - 1).get("typeId"));
                    String uuid = String.valueOf(localNearMeNowBeaconsList.get(i-1).get("uuid"));
                    // Lowercased so it matches the stored "beaconID" values case-insensitively on
                    // the uuid part, e.g. "ABC_1_2" becomes "abc_1_2".
                    String beaconId = uuid + "_" + majorId + "_" + minorId;
                    beaconId = beaconId.toLowerCase();

                    // Build the lookup request
                    String xmlParams =
                            "<Message><GenericDictionary>\n" +
                                    "<plist version=\"1.0\">\n" +
                                    "<dict>\n" +
                                    "<key>areaMajorId</key>\n" +
                                    "<integer>" + majorId + "</integer>\n" +
                                    "<key>areaMinorId</key>\n" +
                                    "<integer>" + minorId + "</integer>\n" +
                                    "<key>request_code</key>\n" +
                                    "<string>pinned</string>\n" +
                                    "<key>typeId</key>\n" +
                                    "<integer>" + typeId + "</integer>\n" +
                                    "<key>uuid</key>\n" +
                                    "<string>" + uuid + "</string>\n" +
                                    "</dict>\n" +
                                    "</plist>\n" +
                                    "</GenericDictionary></Message>";

                    // HTTP request to the eLocker to retrieve items for a specified beacon.
                    String response = appglobals.httpRequest(true, "hub/?ep=elocker", xmlParams);
                    // Extract the plist-file from the httpResponse.
                    String plist = appglobals.GetRawPListFromXMLResponse(response);
                    // Convert the plist response into an input stream.
                    ByteArrayInputStream plistIS = new ByteArrayInputStream(plist.getBytes());

                    // Parse the raw plist from the response into a NSDictionary object
                    NSDictionary rootDict = null;
                    // A parse failure or a root that is not a dictionary leaves rootDict null, so
                    // this beacon is left untouched and is retried on the next run.
                    try {
                        rootDict = (NSDictionary) XMLPropertyListParser.parse(plistIS);
                    }
                    catch (Exception e) {
                        Log.i("BeaconThumbTask", e.toString());
                    }

                  if(rootDict != null && !isCancelled()){
                      // Get a list of the objects in the elocker response
                      NSArray beaconItem = (NSArray) rootDict.objectForKey("objects");
                      // Determine if the beacon being searched for contains a specified beacon-preview image
                      // in its response, otherwise the preview image of the first item will be used.
                      if (beaconItem != null && beaconItem.count() > 0 && localNearMeNowBeaconsList.size() > 0 && !isCancelled()) {
                          // Iterate through the elements of the returned list of items to retrive for the beacon.
                          for (int c = 1; c <= beaconItem.count(); c++) {
                              // Every object must be a dictionary holding an "eLockerItem"
                              // dictionary with a "name"; otherwise the cast or the toString
                              // throws out of doInBackground.
                              NSDictionary elockerObject = (NSDictionary) beaconItem.objectAtIndex(c - 1);
                              HashMap<String, NSObject> elockerObjectMap = elockerObject.getHashMap();
                              NSDictionary thisELockerItem = (NSDictionary) elockerObjectMap.get("eLockerItem");

                              // If the object contains a beacon-preview, extract the preview url
                              // and store it on the matching beacon.
                              if (thisELockerItem.get("name").toString().contains("beacon_preview")) {
                                  // Several items named with "beacon_preview" each overwrite
                                  // previewUrl, so the last match wins.
                                  if(!isCancelled()) {
                                      // Extract the url from the beacon preview response item
                                      String previewUrl = thisELockerItem.get("previewUrl").toString();
                                      // Find the beacon in the arraylist of beacons to be displayed in Near Me-Now
                                      // and set the previewUrl property to the entry in the arraylist
                                      for (int x = 1; x <= appglobals.nearMeNowBeaconsList.size(); x++) {
                                          // Searches the globals list by beaconID, not by index i,
                                          // since the list may have changed since the loop began.
                                          HashMap<String, Object> previouslyDiscoveredBeacon = appglobals.nearMeNowBeaconsList.get(x - 1);
                                          if (beaconId.contentEquals((String) previouslyDiscoveredBeacon.get("beaconID"))) {
                                              appglobals.nearMeNowBeaconsList.get(x - 1).put("previewUrl", previewUrl);
                                              beaconPreviewFound = true;
                                              break;
                                          }
                                      }
                                  }
                              }
                          }
                          // If no beacon preview image was found in the list of items, use the
                          // preview url of the first item returned for the beacon being looked up.
                          if (!beaconPreviewFound && appglobals.nearMeNowBeaconsList.size() > 0 && !isCancelled()) {
                              NSDictionary elockerObject = (NSDictionary) beaconItem.objectAtIndex(0);
                              HashMap<String, NSObject> elockerObjectMap = elockerObject.getHashMap();
                              NSDictionary thisELockerItem = (NSDictionary) elockerObjectMap.get("eLockerItem");

                              String previewUrl = thisELockerItem.get("previewUrl").toString();
                              // Find the beacon in the arraylist of beacons to be displayed in Near Me-Now
                              // and set the previewUrl property to the entry in the arraylist
                              for (int x = 1; x <= appglobals.nearMeNowBeaconsList.size(); x++) {
                                  HashMap<String, Object> previouslyDiscoveredBeacon = appglobals.nearMeNowBeaconsList.get(x - 1);
                                  if (beaconId.contentEquals((String) previouslyDiscoveredBeacon.get("beaconID"))) {
                                      appglobals.nearMeNowBeaconsList.get(x - 1).put("previewUrl", previewUrl);
                                      break;
                                  }
                              }
                          }
                      }
                      // No thumbnail could be found, set the previewUrl to a dummy string
                      else if(appglobals.nearMeNowBeaconsList.size()>0 && !isCancelled()){
                          // Find the beacon in the arraylist of beacons to be displayed in Near Me-Now
                          // and set the previewUrl property to the entry in the arraylist
                          for (int x = 1; x <= appglobals.nearMeNowBeaconsList.size(); x++) {
                              // "dummyURL" marks the beacon as looked up so the "" check skips it
                              // on later runs.
                              HashMap<String, Object> previouslyDiscoveredBeacon = appglobals.nearMeNowBeaconsList.get(x - 1);
                              if (beaconId.contentEquals((String) previouslyDiscoveredBeacon.get("beaconID"))) {
                                  appglobals.nearMeNowBeaconsList.get(x - 1).put("previewUrl", "dummyURL");
                                  break;
                              }
                          }
                      }
                  }
                }
            }
        }
        // The return value carries no result; the data comes back through the edited beacon maps.
        return "done";
    }

    /**
     * Runs on the UI thread only when the task was not cancelled.
     */
    @Override
    protected void onPostExecute(String response) {
        listener.beaconThumbnailTaskComplete(response);
    }
}
