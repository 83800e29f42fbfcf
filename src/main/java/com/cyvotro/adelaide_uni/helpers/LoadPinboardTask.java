package com.cyvotro.adelaide_uni.helpers;

import android.os.AsyncTask;
import android.util.Log;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.item_models.ElockerItem;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * AsyncTask that handles loading the pinboard for the user's current location.
 */
public class LoadPinboardTask extends AsyncTask<Void,Void,String> {

    // constants
    private static final int MAP_TYPE_ID = 1; // Map id sent with map requests

    // Variable for debugging
    private static final String TAG = "LoadPinboardTask";
    // Callback listener to update the interface thread once this async task has completed
    public interface LoadPinboardListener {
        /**
         * requestType is passed back so one listener can tell which kind of lookup finished.
         */
        void loadPinboardTaskComplete(String response, String requestType);
    }

    /**
     * Called from onPostExecute on the UI thread with the raw server response.
     */
    private LoadPinboardListener listener; // Asynchronous listener
    private String requestType; // The callback request type
    private HashMap<String,Object> beacon; // Unique identifiers for the user's current location
    /**
     * Static, so each new task replaces the globals reference for every instance.
     */
    private static ApplicationGlobals appglobals; // Holds the application's global variables.
    /**
     * The items read from the reply. They replace the global list on the UI thread, so a list on
     * screen never sees it change while it is read.
     */
    private ArrayList<ElockerItem> loadedItems = null;

    // Constructor
    public LoadPinboardTask(String _requestType, HashMap<String,Object> _beacon, LoadPinboardListener listener, ApplicationGlobals _appglobals) {
        requestType = _requestType;
        beacon = _beacon;
        // Must be assigned before the next line uses it.
        appglobals = _appglobals;
        this.listener = listener;
        // Reset the selected pinboard item
        appglobals.selectedPinboardItem = null;
    }

    /**
     * An unknown requestType leaves xmlParams empty, yet the request is still sent.
     */
    @Override
    protected String doInBackground(Void... params) {

        // Build the request string used to call the eLocker
        String xmlParams = "";

        // If the user's location is recognised by a beacon
        if (this.requestType.contentEquals("beacon")) {
            // Matching is exact here, but the map branch below matches any type that contains
            // "map".
            xmlParams = "<Message><GenericDictionary>\n"+
                    "<plist version=\"1.0\">\n"+
                    "<dict>\n"+
                    "<key>areaMajorId</key>\n"+
                    "<integer>"+ beacon.get("majorId") +"</integer>\n"+
                    "<key>areaMinorId</key>\n"+
                    "<integer>"+ beacon.get("minorId") +"</integer>\n"+
                    "<key>request_code</key>\n"+
                    "<string>pinned</string>\n"+
                    "<key>typeId</key>\n"+
                    "<integer>"+ beacon.get("typeId") +"</integer>\n"+
                    "<key>uuid</key>\n"+
                    "<string>"+ beacon.get("uuid") +"</string>\n"+
                    "<key>sel_trail</key>\n" +
                    "<string>" +appglobals.selectedTrailRequest +  "</string>\n" +
                    "</dict>\n"+
                    "</plist>\n"+
                    "</GenericDictionary></Message>";
        }

        // If the request is for the selected topic
        else if (this.requestType.contentEquals("topic")) {
            xmlParams = "<Message><GenericDictionary>\n"+
                    "<plist version=\"1.0\">\n"+
                    "<dict>\n"+
                    "<key>request_code</key>\n"+
                    "<string>pinned</string>\n"+
                    "<key>topicId</key>\n"+
                    "<integer>"+ appglobals.selectedTopicID +"</integer>\n"+
                    "<key>sel_trail</key>\n" +
                    "<string>" +appglobals.selectedTrailRequest +  "</string>\n" +
                    "</dict>\n"+
                    "</plist>\n"+
                    "</GenericDictionary></Message>";
        }

        // If the user's location is classified by a broad zone
        else if (this.requestType.contentEquals("zone")) {
            // Zone requests send selectedTopicID as locationId, written as a string rather than an
            // integer.
            xmlParams =
                    "<Message><GenericDictionary>\n"+
                    "<plist version=\"1.0\">\n"+
                    "<dict>\n"+
                    "<key>request_code</key>\n"+
                    "<string>pinned</string>\n"+
                    "<key>locationId</key>\n"+
                    "<string>"+ appglobals.selectedTopicID +"</string>\n"+
                    "<key>sel_trail</key>\n" +
                    "<string>" +appglobals.selectedTrailRequest +  "</string>\n" +
                    "</dict>\n"+
                    "</plist>\n"+
                    "</GenericDictionary></Message>";
        }

        // If the user's location is classified by the map
        else if (this.requestType.contains("map")) {
            xmlParams =
                    "<Message><GenericDictionary>\n"+
                    "<plist version=\"1.0\">\n"+
                    "<dict>\n"+
                    "<key>request_code</key>\n"+
                    "<string>pinned</string>\n"+
                    "<key>mapId</key>\n"+
                    "<string>" + MAP_TYPE_ID + "</string>\n"+
                    "<key>sel_trail</key>\n" +
                    "<string>" +appglobals.selectedTrailRequest +  "</string>\n" +
                    "</dict>\n"+
                    "</plist>\n"+
                    "</GenericDictionary></Message>";
        }

        // HTTP request to the eLocker to retrieve items for the user's location.
        String response = appglobals.httpRequest(true, "hub/?ep=elocker", xmlParams);

        // Determine if the response returned a list of pinboard items
        if(response.contains("<plist>")) {
            // Extract the plist-file from the httpResponse.
            String plist = appglobals.GetRawPListFromXMLResponse(response);
            // Convert the plist response into an input stream.
            ByteArrayInputStream plistIS = new ByteArrayInputStream(plist.getBytes());
            // Only runs when the response holds a literal "<plist>" tag; otherwise
            // eLockerItemsList keeps its earlier value.
            try {
                // Parse the raw plist from the response into a NSDictionary object
                NSDictionary rootDict = (NSDictionary) XMLPropertyListParser.parse(plistIS);
                // Get a list of the objects in the elocker response
                NSArray eLockerItemsList = (NSArray) rootDict.objectForKey("objects");
                // Initialise the ArrayList of ELockerItems
                loadedItems = new ArrayList<>();
                // Convert each objects in the parsed plist to type-casted
                // ElockerItem objects and add them to the array
                for(int i = 1; i<=eLockerItemsList.count(); i++){
                    // A missing "objects" key or a non-dictionary entry throws and is caught
                    // below, which sets the list to null.
                    NSDictionary thisElockerItemDictionary = (NSDictionary) eLockerItemsList.objectAtIndex(i-1);
                    ElockerItem thisElockerItemObject = new ElockerItem(thisElockerItemDictionary);
                    loadedItems.add(thisElockerItemObject);
                }
            }
            catch(Exception ex){
                // Something went wrong with extracting the items from the plist
                loadedItems = null;
                // After a failure the list is null, so PinboardListAdapter shows no rows.
                Log.d(TAG, ex.toString());
            }
        }
        // Return the raw response to the listener.
        return response;
    }

    @Override
    protected void onPostExecute(String response) {
        if (response.contains("<plist>")) appglobals.eLockerItemsList = loadedItems;
        listener.loadPinboardTaskComplete(response, requestType);
    }
}
