package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import hub.HubStandIn;

/** Runs the app under Robolectric against the hub stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class HubTestBase {

    protected static HubStandIn hub;
    protected ApplicationGlobals appglobals;

    @BeforeClass
    public static void startHub() throws Exception {
        hub = new HubStandIn(Paths.get("stubs"));
        // useHub receives the port that start returns.
        useHub(hub.start(0));
    }

    /** Points the app's fixed hub address at a stand-in on this machine. */
    protected static void useHub(int port) {
        // HttpURLConnection honours these properties, so every plain http request goes to the hub
        // whatever host it names. https requests are not covered.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    /** A new stand-in in place of the old one: the sessions it gave out are gone. */
    protected static void restartHub() throws Exception {
        hub.stop();
        // startHub also points the proxy at the new port.
        startHub();
    }

    @AfterClass
    public static void stopHub() {
        hub.stop();
    }

    @Before
    public void setUpGlobals() {
        appglobals = (ApplicationGlobals) RuntimeEnvironment.getApplication();
    }

    /** Waits for the app's AsyncTasks and runs what they hand to the main thread. */
    protected static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Capped at 20 seconds; at the cap the loop ends without failing.
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the pool threads time to run between idles.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty() || !shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
        // A task finishing in the last pass hands onPostExecute to the main looper, so one more
        // idle runs it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Builds the activity that the given one started, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        // Compared by class name, which is all the intent carries.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        settle();
        return activity;
    }

    /** Starts the app from its launcher and returns the splash screen once its loads are done. */
    protected static SplashActivity launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        settle();
        return splash;
    }

    /** Stores a returning user's details and trail as registration and the trail screen do. */
    protected void storeUser(String trail, String trailRequest) {
        PreferenceManager.getDefaultSharedPreferences(appglobals).edit()
                .putString("firstName", "Ann").putString("lastName", "Lee")
                .putString("phoneNumber", "0400111222").putString("emailAddress", "ann@example.com")
                .putString("selectedTrail", trail).putString("selectedTrailRequest", trailRequest)
                .commit();
    }

    /** A returning high school student's menu, reached from the app's start. */
    protected MenuActivity launchToMenu() {
        // The trail request is stored with its trail.
        storeUser("High School Student", ApplicationGlobals.TRAIL_1_REQUEST);
        return next(launch(), MenuActivity.class);
    }

    /** Taps a topic of the menu and returns the screen it opens once its items are loaded. */
    protected static <T extends Activity> T openTopic(MenuActivity menu, int topic, Class<T> screen) {
        menu.findViewById(topic).performClick();
        settle();
        return next(menu, screen);
    }

    /** The list of the University topic's items, opened from the menu. */
    protected PinboardActivity openTopicList() {
        return openTopic(launchToMenu(), R.id.layoutTopic2, PinboardActivity.class);
    }

    /** The position of the named item in the loaded items. */
    protected int row(String name) {
        // The name must match exactly; the first match wins.
        for (int i = 0; i < appglobals.eLockerItemsList.size(); i++) {
            if (appglobals.eLockerItemsList.get(i).getName().equals(name)) return i;
        }
        // Fails with the missing name as the message.
        throw new AssertionError(name);
    }

    /** The named item of the University topic, opened from its list. */
    protected PinboardItemViewActivity openListItem(String name) {
        PinboardActivity list = openTopicList();
        // Only the position from row is given; the view is null and the id 0.
        list.getListView().performItemClick(null, row(name), 0);
        return next(list, PinboardItemViewActivity.class);
    }
}
