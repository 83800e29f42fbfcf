/*
 * Shows an interactive campus map in a WebView loaded from a bundled HTML page, places a marker
 * for each map point held in the shared globals, and turns marker taps into pinboard loads. When
 * the page finishes loading, initMap runs the page's init script and then one createMarker script
 * per point. The popup links reach mapLocationClicked through the JavaScript bridge. That method
 * records the chosen location and starts a "zone" LoadPinboardTask, whose completion callback
 * hides the spinner and opens a folder, item or list screen. The static request code stops the
 * marker setup from running again on later page loads.
 */
package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.LoadPinboardTask;

import java.util.HashMap;
import java.util.Locale;

public class MapActivity extends Activity implements LoadPinboardTask.LoadPinboardListener {

	private static final String TAG = "MapActivity";

    private static final int JAVASCRIPT_MAP_LOADING = 1;

    /**
     * Static, so its value is shared by every instance of this activity; onCreate sets it to map
     * loading and initMap resets it to -1 once the markers are placed.
     */
    private static int currentJavascriptRequest = 0;

	ApplicationGlobals appglobals;
		
	/**
	 * Created while the activity is built, so posted work runs on the UI thread; the JavaScript
	 * bridge uses it to change views.
	 */
	final Handler myHandler = new Handler();
	
	WebView webViewMap = null;
	JavaScriptInterface JSInterface;

    public View mapProgressSpinner;

    // Asynchronous loadPinboard task
    private LoadPinboardTask mPinboardTask = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);
		
		// Get Application Globals
		appglobals = ((ApplicationGlobals)this.getApplication());

        mapProgressSpinner = findViewById(R.id.pinboard_progress);
		
	    webViewMap = (WebView)findViewById(R.id.webViewMap);
        webViewMap.setVisibility(View.VISIBLE);
	    webViewMap.getSettings().setJavaScriptEnabled(true);		
	    JSInterface = new JavaScriptInterface(this);
        // Page script reaches this object under the name JSInterface; only methods annotated with
        // @JavascriptInterface can be called from script.
        webViewMap.addJavascriptInterface(JSInterface, "JSInterface");

        // Set-up Web View client
        WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only the first finished page load after onCreate sets up markers; initMap then
                // sets the request to -1, so later finished loads fall to the default case.
                switch (currentJavascriptRequest) {
                    case JAVASCRIPT_MAP_LOADING:
                        initMap("javascript:init()");
                        break;
                    default:
                        break;
                }
            }
        };
        webViewMap.setWebViewClient(client);

        // Set before loadUrl so the code is already in place when onPageFinished fires.
        currentJavascriptRequest = JAVASCRIPT_MAP_LOADING;
        webViewMap.loadUrl("file:///android_asset/interactive_map/map.html");
	} 
	
	public void itemSelected(View v) {
		  
        // Detecting which object has been pressed
    	switch (v.getId()) {

            case R.id.layoutBannerText:
                onBackPressed();
                break;
    	}
		
	}

    /**
     * Run asynchronous Pinboard load task
     * @param requestType - Pinboard load type (e.g. zone)
     */
    public void loadPinboard(String requestType, HashMap<String, Object> beacon) {
        // A request made while a task is still running is ignored; the field is cleared only in
        // loadPinboardTaskComplete.
        if (mPinboardTask == null) {

            mPinboardTask = new LoadPinboardTask(requestType, beacon, this, appglobals);
            mPinboardTask.execute();
        }
    }

    @Override
    public void loadPinboardTaskComplete(String response, String requestType) {
        // Hide the progress spinner
        mPinboardTask = null;
        appglobals.showProgress(mapProgressSpinner, false);

        // The response is matched against these localized error messages; any other response
        // counts as success and moves on to the next screen.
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

        // With a null or empty item list, nothing opens and no message is shown.
        if (appglobals.eLockerItemsList != null && appglobals.eLockerItemsList.size() >= 1) {

            // If only 1 item returned, then go directly to pinboard details screen
            if (appglobals.eLockerItemsList.size() == 1) {

                // The single item becomes the selected item, which the next screen reads from the
                // globals.
                appglobals.selectedPinboardItem = appglobals.eLockerItemsList.get(0);

                if (appglobals.selectedPinboardItem.isFolder()) {
                    Intent i = new Intent(this, PinboardFolderViewActivity.class);
                    startActivity(i);
                }
                else {
                    // Open Pinboard item view page
                    Intent i = new Intent(this, PinboardItemViewActivity.class);
                    startActivity(i);
                }
            }

            // If more than 1 item is returned, then show a list
            else {
                Intent i = new Intent(this, PinboardActivity.class);
                startActivity(i);
            }

        }
    }

    private void redirectToSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }

	private void initMap(String javascriptUrl){
		webViewMap.loadUrl(javascriptUrl);
		// Builds one createMarker call per map point, passing its coordinates, escaped name,
		// location id and popup HTML whose link calls AndroidCallback with that id.
		for (int i=1;i<=appglobals.mapPointPopup.size();i++){
			// Thumbnail, title and summary are HTML-encoded for the popup markup and then escaped
			// by jsString, so quotes inside them cannot end the script's string literal.
			String fullURL="javascript:createMarker(["
			    +appglobals.mapPointPopup.get(i-1).getCoordX()
			    +","+appglobals.mapPointPopup.get(i-1).getCoordY()
			    +"],\""+jsString(String.valueOf(appglobals.mapPointPopup.get(i-1).getMapPointName()))
			    +"\","+appglobals.mapPointPopup.get(i-1).getLocationId()
			    +",\"<a href='#' onclick='AndroidCallback("+appglobals.mapPointPopup.get(i-1).getLocationId()
			    +");return false;' class='map-popup-link'>"
			    +" <span class='map-popup-image'><img src='"+jsString(TextUtils.htmlEncode(String.valueOf(appglobals.mapPointPopup.get(i-1).getThumbnailUrl())))
			    +"'/> </span>"
				+"<span class='map-popup-text'><B>"+jsString(TextUtils.htmlEncode(String.valueOf(appglobals.mapPointPopup.get(i-1).getTitle())))
				+"</B><br>"+jsString(TextUtils.htmlEncode(String.valueOf(appglobals.mapPointPopup.get(i-1).getSummary())))+"</span></a>\")";
			createMarker(fullURL);
		}
		// Runs after every marker script has been issued, then clears the request code so a later
		// page finish does not add the markers again.
		createMarkerFinished("javascript:createMarkerFinished()");
        currentJavascriptRequest = -1;
	}
	
	private static String jsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int k = 0; k < value.length(); k++) {
			char c = value.charAt(k);
			if (Character.isLetterOrDigit(c) || c == ' ') {
				sb.append(c);
			} else {
				sb.append(String.format(Locale.US, "\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private void createMarker(String javascriptUrl){
		webViewMap.loadUrl(javascriptUrl);
	}
	
	private void createMarkerFinished(String javascriptUrl){
		webViewMap.loadUrl(javascriptUrl);
	}
	
	private void openPopupOnMap(String javascriptUrl){
		webViewMap.loadUrl(javascriptUrl);
	}
	
	private void animateLocationsByIds(String javascriptUrl){
		webViewMap.loadUrl(javascriptUrl);
	}
	
	/**
	 * Bridge object exposed to page script. WebView calls its methods on a thread other than the
	 * UI thread, which is why view changes go through myHandler.
	 */
	public class JavaScriptInterface {
	     Context mContext;
	 
	     /** Instantiate the interface and set the context */
	     JavaScriptInterface(Context c) {
	         mContext = c;
	     }	
	     
	     @JavascriptInterface
	     public void mapLocationClicked(int markerId){

            // Ignore clicks while a pinboard load is in progress
            if (mapProgressSpinner.getVisibility() != View.VISIBLE) {
                String locationTitle = "";
                // Linear search for the tapped marker's title; if no point has this id, the topic
                // name is left empty.
                for (int i = 1; i <= appglobals.mapPointPopup.size(); i++) {
                    if (appglobals.mapPointPopup.get(i - 1).getLocationId() == markerId) {
                        locationTitle = appglobals.mapPointPopup.get(i - 1).getTitle();
                        break;
                    }
                }
                appglobals.selectedTopicID = markerId;
                appglobals.selectedTopicName = locationTitle;

                // The spinner is made visible on the UI thread through the handler, and it is
                // hidden again in loadPinboardTaskComplete.
                myHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        mapProgressSpinner.setVisibility(View.VISIBLE);
                    }
                });

                // The zone load is started without a beacon, after the chosen id and title have
                // been stored in the globals.
                loadPinboard("zone", null);
            }
	     }
	 }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();

        overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
    }
	
}
