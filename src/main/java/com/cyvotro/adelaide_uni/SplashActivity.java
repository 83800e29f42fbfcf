/*
 * Runs the start-up sequence: logs in to the hub server, downloads the site's beacon list and the
 * beacon proximity distances, then opens TrailActivity or MenuActivity. onCreate resets the shared
 * session cookie and starts UserLoginTask. Its onPostExecute starts ProcessBeaconsTask only when
 * the login left a non-empty cookie. That task's onPostExecute opens the next screen only when the
 * cookie is set and siteBeaconList was filled. Results pass between steps through static fields on
 * ApplicationGlobals and the application object, and each task's field is cleared when it
 * finishes.
 */
package com.cyvotro.adelaide_uni;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.XMLPropertyListParser;
import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.SharedPrefHelpers;

import java.io.ByteArrayInputStream;

/**
 * Splash screen shown on app load.
 * Shows the app version
 * Login
 * siteBeacons array from URL loaded into siteBeaconList, beacon proximity distances loaded
 */

public class SplashActivity extends Activity {

    private UserLoginTask mAuthTask = null;
    private ProcessBeaconsTask mBeaconTask = null;

    protected static final String TAG = "SplashActivity";

    private TextView textVersion;
    private TextView txtStatus;
    private ApplicationGlobals appglobals;

    private View mProgressView;

    String beaconResponse;
    String proxDefResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        appglobals = (ApplicationGlobals) this.getApplication();

        //show app version
        textVersion = (TextView) findViewById(R.id.textVersion);
        // If the package lookup fails, the label shows "version " followed by an empty name.
        PackageInfo pInfo = null;
        String versionName = "";
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        textVersion.setText("version " + versionName);

        // Clearing the cookie first means a cookie left over from an earlier session cannot make
        // the login check in UserLoginTask.onPostExecute pass.
        ApplicationGlobals.cookies = "";

        mProgressView = findViewById(R.id.login_progress);
        txtStatus = (TextView) findViewById(R.id.textStatus);

        txtStatus.setText(getString(R.string.connecting));

        attemptLogin();

    }

    public void attemptLogin() {

        // The null check stops a second login from starting while one is already running.
        if (mAuthTask == null) {
            appglobals.showProgress(mProgressView, true);
            mAuthTask = new UserLoginTask();
            mAuthTask.execute((Void) null);
        }
    }

    public void processBeacons() {

        // Both tasks must be idle. The login task clears its own field before calling this, so the
        // call made from its onPostExecute goes through.
        if (mAuthTask == null && mBeaconTask == null) {
            appglobals.showProgress(mProgressView, true);
            mBeaconTask = new ProcessBeaconsTask();
            mBeaconTask.execute((Void) null);
        }
    }

    /**
     * With no saved first name the user has not registered, so TrailActivity is opened. Otherwise
     * the saved trail and trail request are copied into the application object before MenuActivity
     * opens, since the registration request reads selectedTrail.
     */
    public void openNextActivity() {

        //make sure user details defined, restore trail if details defined
        final SharedPrefHelpers sharedPrefHelpers = new SharedPrefHelpers(this,appglobals);
        String restoredFirstName = sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_FIRST_NAME,"");

        Intent i;

        if(restoredFirstName.isEmpty()) {
            i = new Intent(this, TrailActivity.class);

            finish();
            startActivity(i);
        } else {
            appglobals.selectedTrail = sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_TRAIL,"");
            appglobals.selectedTrailRequest = sharedPrefHelpers.getStringFromSharedPrefs(ApplicationGlobals.SHARED_PREF_TRAIL_REQUEST,"");

            i = new Intent(this, MenuActivity.class);

            finish();
            // REORDER_TO_FRONT brings an existing MenuActivity instance forward instead of
            // creating a new one.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
        }
        overridePendingTransition(R.anim.slide_in_right, android.R.anim.fade_out);

    }

    public class UserLoginTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            String xmlParams = "<Message><GenericDictionary>\n" +
                    "<plist version=\"1.0\">\n" +
                    "<dict>\n" +
                    "<key>password</key>\n" +
                    "<string>" + "YOUR_API_PASSWORD" +
                    "</string>\n" +
                    "<key>username</key>\n" +
                    "<string>" + "museumapp" +
                    "</string>\n" +
                    "</dict>\n" +
                    "</plist>\n" +
                    "</GenericDictionary></Message>";

            appglobals.GetWorkingInstance();
            appglobals.GetAPILevel();

            // Login passes false as the first argument, whereas the later data requests pass true.
            return appglobals.httpRequest(false,"hub?ep=login", xmlParams);

        }

        @Override
        protected void onPostExecute(final String response) {

            mAuthTask = null;
            appglobals.showProgress(mProgressView, false);

            // Known failures come back as these exact strings and are shown as they are.
            if(response.contentEquals(getString(R.string.login_authfailed)) || response.contentEquals(getString(R.string.login_unknownhost)) || response.contentEquals(getString(R.string.login_othererror)) || response.contentEquals(getString(R.string.no_network))) {

                Toast.makeText(getBaseContext(), response, Toast.LENGTH_LONG).show();

            } else if(!ApplicationGlobals.cookies.contentEquals("")) {

                // Success is judged by the static cookie being non-empty, not by the text of the
                // response.
                txtStatus.setText(getString(R.string.processing_beacons));
                processBeacons();

            } else {

                Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();

            }
        }
    }

    public class ProcessBeaconsTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {

            // A stored response is reused instead of being requested again; the field is then
            // overwritten with the extracted plist.
            if (beaconResponse == null) {

                String xmlParams = "<Message><GenericDictionary>\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "<key>request_code</key>\n" +
                        "<string>pinboard_locations</string>\n" +
                        "</dict>\n" +
                        "</plist>\n" +
                        "</GenericDictionary></Message>";

                beaconResponse = appglobals.httpRequest(true, "hub/?ep=elocker", xmlParams);

            }

            // The plist is extracted from the XML reply and parsed, and its objects array becomes
            // siteBeaconList. Any parse or cast failure returns the raw text so that onPostExecute
            // can decide what to show.
            beaconResponse = appglobals.GetRawPListFromXMLResponse(beaconResponse);

            ByteArrayInputStream plistIS = new ByteArrayInputStream(beaconResponse.getBytes());

            try {
                NSDictionary rootDict = (NSDictionary)XMLPropertyListParser.parse(plistIS);
                appglobals.siteBeaconList = (NSArray) rootDict.objectForKey("objects");
            } catch(Exception e) {
                Log.d(TAG, e.toString());
                return beaconResponse;
            }

            // As with the beacon list, a stored proximity reply is reused instead of being fetched
            // again.
            if (proxDefResponse == null) {

                String xmlParams = "<Message><GenericDictionary>\n" +
                        "<plist version=\"1.0\">\n" +
                        "<dict>\n" +
                        "<key>key</key>\n" +
                        "<string>pinboard/location/proximity_definition</string>\n" +
                        "</dict>\n" +
                        "</plist>\n" +
                        "</GenericDictionary></Message>";

                proxDefResponse = appglobals.httpRequest(true, "hub/?ep=public_setting", xmlParams);

            }

            String proxDefPlist = appglobals.GetRawPListFromXMLResponse(proxDefResponse);
            ByteArrayInputStream proxDefIS = new ByteArrayInputStream(proxDefPlist.getBytes());

            try {
                NSDictionary rootDict = (NSDictionary)XMLPropertyListParser.parse(proxDefIS);
                NSDictionary valueDict = (NSDictionary) rootDict.get("value");
                NSDictionary proximityDict = (NSDictionary) valueDict.get("proximity_definition");
                // The path is value, then proximity_definition, then immediate, near and far. Each
                // entry is turned into text and parsed, so a value that prints as "1.5" becomes
                // 1.5.
                ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE = Double.parseDouble(String.valueOf(proximityDict.get("immediate")));
                ApplicationGlobals.BEACON_NEAR_DISTANCE = Double.parseDouble(String.valueOf(proximityDict.get("near")));
                ApplicationGlobals.BEACON_FAR_DISTANCE = Double.parseDouble(String.valueOf(proximityDict.get("far")));
            } catch(Exception e) {
                Log.d(TAG, e.toString());
                // On failure the proximity reply is returned instead of the beacon reply;
                // siteBeaconList is already set at this point.
                return proxDefResponse;
            }

            return beaconResponse;

        }

        @Override
        protected void onPostExecute(final String beaconResponse) {

            // The task field, status text and progress indicator are reset before the outcome is
            // handled.
            mBeaconTask = null;
            txtStatus.setText("");
            appglobals.showProgress(mProgressView, false);

            // Only these errors are shown; anything else proceeds if a session cookie exists and
            // the site's beacons were loaded.
            if(beaconResponse.contentEquals(getString(R.string.login_authfailed)) || beaconResponse.contentEquals(getString(R.string.login_unknownhost)) || beaconResponse.contentEquals(getString(R.string.no_network)) ) {

                Toast.makeText(getBaseContext(), beaconResponse, Toast.LENGTH_LONG).show();

            } else if(!ApplicationGlobals.cookies.contentEquals("") && appglobals.siteBeaconList != null) {

               openNextActivity();

            } else {

                Toast.makeText(getBaseContext(), R.string.login_othererror, Toast.LENGTH_LONG).show();

            }
        }
    }

}
