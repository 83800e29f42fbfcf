/*
 * Acts as the Android Application object, holding state shared across screens along with a set of
 * helpers. httpRequest builds each server URL from the static deployment fields, checks
 * connectivity, posts optional XML and returns the reply as one string. It also keeps the cookies
 * from the first login reply for later requests that ask to send them. GetWorkingInstance and
 * GetAPILevel call httpRequest to overwrite the instance number and API level that later URLs use.
 * setUpMapPoints turns eLockerItemsList into mapPointPopup with one entry per location, and the
 * remaining methods format dates, sizes, file names and icons.
 */
package com.cyvotro.adelaide_uni.globals;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.Toast;

import com.dd.plist.NSArray;
import com.cyvotro.adelaide_uni.R;
import com.cyvotro.adelaide_uni.helpers.XMLPropertyListConfiguration;
import com.cyvotro.adelaide_uni.item_models.ElockerItem;
import com.cyvotro.adelaide_uni.item_models.MapPointPopupDetails;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Class to deal with global functionality
 */
public class ApplicationGlobals extends Application {

    private static ApplicationGlobals instance;

    public static int DEPLOYMENT_INSTANCE_NUM = 1;           // Assume instance '1' at beginning
    public static double DEPLOYMENT_API_LEVEL = 2.0; // Assume API Level 2.0 at beginning
    /**
     * This path segment follows DEPLOYMENT_URL in every request URL; unlike the other deployment
     * fields it belongs to the object, not the class.
     */
    public String DEPLOYMENT_APP_NAME = "cgi-bin/WebObjects/ELockerADELAIDE.woa/";
    public static final String DEPLOYMENT_URL = "http://elockers.example/";
    /**
     * Joined to the API level, which is a double, so it renders as "&v=2.0"; the query it is
     * appended to must already contain a "?".
     */
    private static final String API_LEVEL = "&v=";

    public static final String PASSWORD = "YOUR_PASSWORD";
    public static final String USERNAME = "YOUR_USERNAME";

    public ArrayList<ElockerItem> eLockerItemsList = new ArrayList<ElockerItem>();

    public ElockerItem selectedPinboardItem = null;
    public String selectedTrail = "";
    public String selectedTrailRequest = "";
    public String selectedTopicName = "";
    public int selectedTopicID = 0;
    public String selectedBeaconId = "";

    /**
     * Stays null until loaded; TrailActivity treats null as a reason to restart from the splash
     * screen.
     */
    public NSArray siteBeaconList = null;
    public boolean beaconSupportEnabled = false;
    public ArrayList<HashMap<String, Object>> nearMeNowBeaconsList = null;


    /**
     * Directory to store administratively downloaded files in
     */
    public static final String DIRECTORY = "adelaide_uni";

    public static final String SHARED_PREF_FIRST_NAME = "firstName";
    public static final String SHARED_PREF_LAST_NAME = "lastName";
    public static final String SHARED_PREF_EMAIL_ADDRESS = "emailAddress";
    public static final String SHARED_PREF_PHONE_NUMBER = "phoneNumber";
    public static final String SHARED_PREF_TRAIL = "selectedTrail";
    public static final String SHARED_PREF_TRAIL_REQUEST = "selectedTrailRequest";

    public static final String TRAIL_ACTIVITY_BUNDLE_TAG = "from_trail_activity";

    public static final String TRAIL_1_REQUEST = "trail_high_school_student";
    public static final String TRAIL_2_REQUEST = "trail_university_student";
    public static final String TRAIL_3_REQUEST = "trail_parent_guardian";
    public static final String TRAIL_4_REQUEST = "trail_other";

    /**
     * This is the Cookie header value for requests with sendCookies true. It is empty until a
     * login reply fills it, and once filled, later logins do not replace it.
     */
    public static String cookies = "";

    public static double BEACON_IMMEDIATE_DISTANCE = 1.0;
    public static double BEACON_NEAR_DISTANCE = 10.0;
    public static double BEACON_FAR_DISTANCE = 30.0;

    public List< MapPointPopupDetails > mapPointPopup;

    @Override public void onCreate() {
        // instance is assigned before super.onCreate, so the static reference is set as soon as
        // the application starts.
        instance = this;
        super.onCreate();
    }

    /** Performs HTTP request and returns result **/
    public String httpRequest(boolean sendCookies, String query, String xmlParams) {

        String response = "";

        if(isOnline()) {

            try {

                URL url;

                // These requests use a URL without instance number and API level
                if ((query.contentEquals("wo_config.xml")) ||
                        (query.contentEquals("wa/instanceKey"))){
                    url = new URL(DEPLOYMENT_URL +
                                        DEPLOYMENT_APP_NAME +
                                        query);
                } else {
                    url = new URL(DEPLOYMENT_URL +
                                        DEPLOYMENT_APP_NAME +
                                        DEPLOYMENT_INSTANCE_NUM +
                                        "/" +
                                        query +
                                        API_LEVEL + DEPLOYMENT_API_LEVEL);
                }

                // Each call installs a fresh CookieManager as the process-wide default handler, so
                // its store holds only the cookies set by this one reply, which is what the login
                // capture below reads.
                CookieManager manager = new CookieManager();
                CookieHandler.setDefault( manager );

                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

                try {

                    urlConnection.setUseCaches(false);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    if (sendCookies) {
                        try {
                            urlConnection.setRequestProperty("Cookie", cookies);
                        } catch (IllegalStateException ise) {
                            throw new IOException("Illegal State! Cookies cannot be set on a URLConnection that is already connected. "
                                    + "Only call setCookies(java.net.URLConnection) AFTER calling java.net.URLConnection.connect().");
                        }
                    }

                    // When xmlParams is given it is written as the request body before the reply
                    // is read; passing null sends no body.
                    if(xmlParams != null) {
                        OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out));
                        writer.write(xmlParams);
                        writer.flush();
                        writer.close();
                    }

                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in));

                    String inputData;

                    // readLine strips line endings, so a multi-line reply is joined into one
                    // string with nothing between its lines.
                    while ((inputData = reader.readLine()) != null) {
                        response += inputData;
                    }

                    reader.close();

                    if (!response.contentEquals("")) {

                        // Keep the session cookies from the first login
                        if (query.contentEquals("hub?ep=login") &&
                                cookies.contentEquals("")) {
                            List<HttpCookie>
                                    cooks = manager.getCookieStore()
                                    .get(new URI(DEPLOYMENT_URL));

                            StringBuffer sb = new StringBuffer();

                            Iterator<HttpCookie> cookieIter = cooks.iterator();
                            while (cookieIter.hasNext()) {
                                // Each cookie's toString text is joined with "; ", giving a header
                                // such as "a=1; b=2" for two cookies.
                                String name = cookieIter.next().toString();
                                sb.append(name);
                                if (cookieIter.hasNext()) {
                                    sb.append("; ");
                                }
                            }

                            cookies = sb.toString();
                        }
                    }

                } catch (Exception ie) {
                    // On any failure after the connection opens, the HTTP status picks the
                    // message: 401 gives the login_authfailed text and anything else gives
                    // login_othererror. If getResponseCode itself throws an IOException, the outer
                    // catch takes it and response keeps whatever was read so far.
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        response = getString(R.string.login_authfailed);
                    } else {
                        response = getString(R.string.login_othererror);
                    }
                    ie.printStackTrace();
                }
                finally {
                    // disconnect runs on success and failure alike.
                    urlConnection.disconnect();
                }
            } catch (IOException e) {

                // A failure while building the URL or opening the connection leaves response as
                // the empty string.
                e.printStackTrace();
            }
        } else {
            // Callers get this message text instead of server data, so any numeric or plist
            // parsing of the result must cope with it.
            response = getString(R.string.no_network);
        }

        return response;
    }

    /**
     * Check for online status
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; a network that is still
        // connecting counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public void GetWorkingInstance() {
        int instNumber;
        try {
            // Any reply that is not a plain integer, including the empty string and the offline or
            // error texts, throws and falls back to instance 1.
            instNumber = Integer.parseInt(this.httpRequest( false,
                    "wa/instanceKey",
                    null));

            DEPLOYMENT_INSTANCE_NUM = instNumber;
        } catch (Exception e) {
            DEPLOYMENT_INSTANCE_NUM = 1;
        }
    }

    public void GetAPILevel() {
        String xml = "<Message><GenericDictionary>\n" +
                "<plist version=\"1.0\">\n<dict>\n<key>elocker_version</key>\n" +
                "<string>?</string>\n</dict>\n</plist>\n</GenericDictionary></Message>";

        // Try to retrieve the API Level from server
        String apiStr = this.httpRequest(false, "hub?ep=elocker", xml);

        ByteArrayInputStream verByteArrayInputStream = new ByteArrayInputStream(apiStr.getBytes()) ;
        XMLPropertyListConfiguration verDictionary = new XMLPropertyListConfiguration(verByteArrayInputStream) ;

        // The level changes only when the parsed plist has entries. "major" is read as a Long and
        // widened, so 3 becomes 3.0 and later URLs end in "&v=3.0".
        if(!verDictionary.mPlistHashMap.isEmpty()) {
            DEPLOYMENT_API_LEVEL = ((Long) verDictionary.mPlistHashMap.get("major")).doubleValue();
        }
    }

    public void setUpMapPoints() {
        // With an empty item list, mapPointPopup keeps its old value, which may be null after
        // TrailActivity clears it; otherwise a new list replaces it on each call. Items whose
        // lowercased name contains "_zone" are skipped.
        if (this.eLockerItemsList.size() > 0) {
            this.mapPointPopup = new ArrayList<MapPointPopupDetails>();
            for (ElockerItem thisItem : this.eLockerItemsList) {
                if (!thisItem.getName().toLowerCase().contains("_zone")) {
                    storeMapPointPopup(thisItem);
                }
            }
        }
    }

    private void storeMapPointPopup(ElockerItem thisItem) {

        boolean alreadyInList = false;

        // A linear scan with a 1-based counter reading index line - 1. The first item for a
        // location id wins, and later items with the same id are dropped.
        for (int line = 1; line <= this.mapPointPopup.size(); line++) {
            if (this.mapPointPopup.get(line - 1).getLocationId() == (thisItem.locationData.getLocationId())) {
                alreadyInList = true;
                break;
            }
        }

        if (!alreadyInList) {
            this.mapPointPopup.add(new MapPointPopupDetails(thisItem));
        }
    }

    public String FormatDateFromLong(String vDate) {
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT);
        String dateString = "";
        try {
            // vDate is epoch milliseconds as text, shown as a long date and short time in the
            // default locale and time zone. NumberFormatException extends
            // IllegalArgumentException, so non-numeric input returns the empty string.
            dateString = df.format(Long.parseLong(vDate));
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }
        return dateString;
    }

    /**
     * Shows or hides the progress view.
     */
    public void showProgress(final View mProgressView, final boolean show) {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public File getDataFolder(Context context, String fileFolder) {
        File directory = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            // Obtain and ensure the data folder exists
            directory = new File(this.getExternalFilesDir(null), this.DIRECTORY + fileFolder);
            if (!directory.isDirectory()) { directory.mkdirs(); }
        } else {
            // When external storage is not mounted, the user is told and null is returned, so
            // callers must check for null.
            Toast.makeText(getApplicationContext(), R.string.no_external_storage, Toast.LENGTH_LONG).show();
        }

        return directory;
    }

    public boolean isInteger(String s) {
        boolean isInt = false;
        try {
            // null and values outside the int range throw NumberFormatException too, so they
            // return false just as "1.5" does.
            Integer.parseInt(s);
            isInt = true;
        } catch (NumberFormatException nfe) {

        }
        return isInt;
    }

    public String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        String result;
        if (bytes < unit) {
            result = (bytes + " bytes");
        } else {
            // exp is the largest power of unit not above the size. For 1536 bytes with si false,
            // log(1536)/log(1024) is about 1.06, so exp is 1, the prefix is K and the result is
            // "1.5 KB". The decimal mark follows the default locale.
            int exp = (int) (Math.log(bytes) / Math.log(unit));
            String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + "");
            result = String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
        }
        return result;
    }

    public String GetRawPListFromXMLResponse(String xml) {
        // A reply without a plist, such as an error text, is handed back as it is
        if (!xml.contains("<plist")) return xml;
        // Keeps everything from the first "<plist" through the end of the last "</plist>", which
        // is 8 characters long; "<Message><plist>x</plist></Message>" yields "<plist>x</plist>".
        return xml.substring(xml.indexOf("<plist"),xml.lastIndexOf("</plist>")+8);
    }

    // Pick the icon drawable matching the media type of a file name's ending
    public int getIconTypeResourceID( String filenameEnding ) {
        int iconID = 0;
        // The lowercased ending is tested against the arrays in this order, and the first array
        // with a match decides the icon; getIdentifier returns 0 when the named drawable does not
        // exist.
        if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingImage))) {
            iconID = this.getResources().getIdentifier("icon_image", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingWebText))) {
            iconID = this.getResources().getIdentifier("icon_web", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingWebloc))) {
            iconID = this.getResources().getIdentifier("icon_web", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingCompressed))) {
            iconID = this.getResources().getIdentifier("icon_compressed", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingAudio))) {
            iconID = this.getResources().getIdentifier("icon_audio", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingVideo))) {
            iconID = this.getResources().getIdentifier("icon_video", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingDoc))) {
            iconID = this.getResources().getIdentifier("icon_document", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingSpreadsheet))) {
            iconID = this.getResources().getIdentifier("icon_spreadsheet", "drawable", this.getPackageName());
        } else if (checkEndsWithInStringArray(filenameEnding.toLowerCase(),
                this.getResources().getStringArray(R.array.fileEndingPDF))) {
            iconID = this.getResources().getIdentifier("icon_pdf", "drawable", this.getPackageName());
        } else {
            iconID = this.getResources().getIdentifier("icon_unknown", "drawable", this.getPackageName());
        }
        return iconID;
    }

    public boolean checkEndsWithInStringArray(String checkItsEnd, String[] fileEndings) {
        boolean found = false;
        for (String aEnd : fileEndings) {
            // The match is a case-sensitive endsWith, so callers lowercase first; an empty array
            // gives false.
            if (checkItsEnd.endsWith(aEnd)) {
                found = true;
                break;
            }
        }
        return found;
    }

    public String checkAndTrimExtension( String stringCheck ) {
        String resultStr = "";
        if (checkEndsWithInStringArray(stringCheck.toLowerCase(),
                this.getResources().getStringArray(R.array.allExtensions))) {
            // Cuts at the last dot when the lowercased name ends with an entry of allExtensions,
            // so "Report.Final.PDF" can become "Report.Final"; names with no match come back
            // unchanged.
            resultStr = stringCheck.substring(0, stringCheck.lastIndexOf("."));
        } else {
            resultStr = stringCheck;
        }
        return resultStr;
    }
}
