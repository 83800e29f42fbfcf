/*
 * Checks the splash screen's start-up against the hub: login, loading the site's beacons and zone
 * distances, then the trail chooser for a new user or the menu for a stored one. The failure cases
 * use a hub that rejects the password, a hub restarted after login, and no active network; each
 * one shows a toast and starts nothing. Tests that replace the hub restart the shared one
 * afterwards. The plist parser and a screen opened before any site loads are also checked on their
 * own.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.widget.TextView;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;
import com.cyvotro.adelaide_uni.helpers.XMLPropertyListConfiguration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import hub.HubStandIn;

/** The splash screen logs in and loads the site before the next screen. */
public class StartTest extends HubTestBase {

    @Test
    public void newUserIsLoggedInAndSentToTheTrails() {
        // The test starts from an older instance and API level so it can see both replaced by the
        // hub's reply.
        ApplicationGlobals.DEPLOYMENT_INSTANCE_NUM = 1;
        ApplicationGlobals.DEPLOYMENT_API_LEVEL = 2.0;
        SplashActivity splash = launch();

        assertEquals("version 1.0", ((TextView) splash.findViewById(R.id.textVersion)).getText().toString());
        assertEquals(2, ApplicationGlobals.DEPLOYMENT_INSTANCE_NUM);
        assertEquals(3.0, ApplicationGlobals.DEPLOYMENT_API_LEVEL, 0);
        // The login request already carries the new API level, 3.0, so the version reply was
        // handled before login.
        assertTrue(hub.queries.contains("ep=login&v=3.0"));
        assertFalse(ApplicationGlobals.cookies.isEmpty());
        assertEquals(5, appglobals.siteBeaconList.count());
        // The zone limits in metres come from the site data; NearMeNowTest relies on these 1.5, 5
        // and 12 m values.
        assertEquals(1.5, ApplicationGlobals.BEACON_IMMEDIATE_DISTANCE, 0);
        assertEquals(5.0, ApplicationGlobals.BEACON_NEAR_DISTANCE, 0);
        assertEquals(12.0, ApplicationGlobals.BEACON_FAR_DISTANCE, 0);
        assertTrue(splash.isFinishing());
        next(splash, TrailActivity.class);
    }

    @Test
    public void returningUserGetsTheMenuWithTheStoredTrail() {
        storeUser("Parent or Guardian", ApplicationGlobals.TRAIL_3_REQUEST);
        SplashActivity splash = launch();

        Intent menu = shadowOf(splash).peekNextStartedActivity();
        // Masking with the flag checks that REORDER_TO_FRONT is set, whatever other flags are on.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, menu.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        next(splash, MenuActivity.class);
        assertEquals("Parent or Guardian", appglobals.selectedTrail);
        assertEquals(ApplicationGlobals.TRAIL_3_REQUEST, appglobals.selectedTrailRequest);
    }

    @Test
    public void refusedLoginIsToldAndTheSplashScreenStays() throws Exception {
        Path folder = Files.createTempDirectory("hub");
        // The hub's data file is copied with a different API password, so that hub refuses the
        // app's login.
        Files.writeString(folder.resolve("hub-data.xml"),
                Files.readString(Paths.get("stubs/hub-data.xml")).replace("YOUR_API_PASSWORD", "another password"));
        HubStandIn refusing = new HubStandIn(folder);
        useHub(refusing.start(0));
        try {
            SplashActivity splash = launch();

            assertEquals(splash.getString(R.string.login_authfailed), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(splash).getNextStartedActivity());
            assertFalse(splash.isFinishing());
        } finally {
            // The refusing hub is always stopped and the usual one restored, even when an
            // assertion fails.
            refusing.stop();
            restartHub();
        }
    }

    @Test
    public void aSessionLostBeforeTheSiteLoadsIsToldAndTheSplashScreenStays() throws Exception {
        hub.queries.clear();
        // Only create is called, so the activity is not taken through start or resume.
        SplashActivity splash = org.robolectric.Robolectric.buildActivity(SplashActivity.class).create().get();
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The login is answered and its result waits for the main thread
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end
                && (hub.queries.stream().noneMatch(q -> q.startsWith("ep=login")) || pool.getActiveCount() > 0); ) {
            Thread.sleep(20);
        }
        // Restarting the hub now drops the session, so when settle runs the queued login result,
        // the site load that follows fails.
        restartHub();
        settle();

        assertEquals(splash.getString(R.string.login_authfailed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkTheSplashScreenSaysSoAndStays() {
        ConnectivityManager cm = (ConnectivityManager) appglobals.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the app sees being offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        SplashActivity splash = launch();

        assertEquals(splash.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The site's beacons are never loaded.
        assertNull(appglobals.siteBeaconList);
    }

    @Test
    public void versionReplyIsReadFromItsPlistAndNothingFromAnyOtherReply() {
        XMLPropertyListConfiguration version = new XMLPropertyListConfiguration(new ByteArrayInputStream(
                "<Message><GenericDictionary><plist><dict><key>major</key><integer>3</integer></dict></plist></GenericDictionary></Message>".getBytes()));
        // Only the dict inside plist is read, and its integer becomes a Long.
        assertEquals(3L, version.mPlistHashMap.get("major"));

        assertTrue(new XMLPropertyListConfiguration(new ByteArrayInputStream(
                appglobals.getString(R.string.login_othererror).getBytes())).mPlistHashMap.isEmpty());
    }

    @Test
    public void screensWithoutTheSiteGoBackToTheSplashScreen() {
        TrailActivity trail = org.robolectric.Robolectric.buildActivity(TrailActivity.class).setup().get();
        assertTrue(trail.isFinishing());
        // A screen started before the site loads finishes and sends the user back to the splash
        // screen.
        assertEquals(SplashActivity.class.getName(), shadowOf(trail).getNextStartedActivity().getComponent().getClassName());
    }
}
