/*
 * Checks the menu for the stored trail: each of the five topics and the settings icon open their
 * own screen, items pinned only for other trails are left out, and taps made while a topic is
 * still loading are dropped.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.cyvotro.adelaide_uni.globals.ApplicationGlobals;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The menu's topics load their items and open the screen that fits. */
public class MenuTest extends HubTestBase {

    @Test
    public void menuShowsTheTrailAndEachTopicOpensItsScreen() {
        MenuActivity menu = launchToMenu();
        assertEquals("High School Student", ((TextView) menu.findViewById(R.id.textTrail)).getText().toString());

        openTopic(menu, R.id.layoutTopic2, PinboardActivity.class);
        assertEquals(menu.getString(R.string.topic_2), appglobals.selectedTopicName);
        // Topic 2 has eight items for this trail; the Parent or Guardian trail below gets nine.
        assertEquals(8, appglobals.eLockerItemsList.size());

        openTopic(menu, R.id.layoutTopic3, PinboardItemViewActivity.class);
        // Here topic 3 opens straight to its one item instead of a list.
        assertEquals("student_life.png", appglobals.selectedPinboardItem.getName());

        menu.findViewById(R.id.layoutTopic4).performClick();
        next(menu, EmailActivity.class);

        openTopic(menu, R.id.layoutTopic5, MapActivity.class);

        openTopic(menu, R.id.layoutTopic1, TourActivity.class);

        menu.findViewById(R.id.imageSettings).performClick();
        next(menu, TrailActivity.class);
        // Settings leave the menu for good: the menu finishes as the trail screen starts.
        assertTrue(menu.isFinishing());
    }

    @Test
    public void itemsOnlyForOtherTrailsAreNotShown() {
        storeUser("Parent or Guardian", ApplicationGlobals.TRAIL_3_REQUEST);
        MenuActivity menu = next(launch(), MenuActivity.class);
        // The map is opened once before the empty topic, so the check below can show that an empty
        // topic leaves the map points as they were.
        openTopic(menu, R.id.layoutTopic5, MapActivity.class);

        menu.findViewById(R.id.layoutTopic3).performClick();
        settle();

        assertEquals(menu.getString(R.string.no_pinboard_items_topic), ShadowToast.getTextOfLatestToast());
        // An empty topic only shows a toast and opens no screen.
        assertNull(shadowOf(menu).getNextStartedActivity());

        // The map's points are kept, so the map still opens
        menu.findViewById(R.id.layoutTopic5).performClick();
        next(menu, MapActivity.class);

        menu.findViewById(R.id.layoutTopic2).performClick();
        settle();
        assertEquals(9, appglobals.eLockerItemsList.size());
    }

    @Test
    public void tapsWhileATopicLoadsAreIgnored() {
        MenuActivity menu = launchToMenu();
        menu.findViewById(R.id.layoutTopic2).performClick();
        // This tap comes before the topic 2 load settles, so it is dropped and the email screen
        // does not open.
        menu.findViewById(R.id.layoutTopic4).performClick();
        settle();

        next(menu, PinboardActivity.class);
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
