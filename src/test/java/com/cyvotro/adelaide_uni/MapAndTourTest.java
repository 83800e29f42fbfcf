/*
 * Drives the campus map screen and the tour that leads to it. The map test swaps a recording web
 * view into the activity's webViewMap field, fires the page-finished callback and checks the
 * script calls that follow. It then calls the page's Java bridge to open a point's item or its
 * topic. The tour tests check that the raw clip starts, that the clip's end finishes the tour and
 * opens the map, and that back finishes the tour.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;

import java.util.ArrayList;
import java.util.List;

/** The map's markers and their zones, and the tour that ends on the map. */
public class MapAndTourTest extends HubTestBase {

    /** Keeps every address the map screen hands its page, in order. */
    static class RecordingWebView extends WebView {
        /**
         * Every loadUrl call in the order it arrives, javascript: calls included.
         */
        final List<String> urls = new ArrayList<>();

        RecordingWebView(Context context) {
            super(context);
        }

        @Override
        public void loadUrl(String url) {
            urls.add(url);
            // Still passes the address on, so the view acts as a normal WebView.
            super.loadUrl(url);
        }
    }

    private MapActivity.JavaScriptInterface bridge(MapActivity map) {
        // Gets the object the activity registered on the layout's map view under the name
        // JSInterface, the same object the page's scripts call.
        return (MapActivity.JavaScriptInterface) shadowOf((WebView) map.findViewById(R.id.webViewMap)).getJavascriptInterface("JSInterface");
    }

    @Test
    public void mapPageGetsOneMarkerPerPointAndAClickOpensItsZone() {
        MapActivity map = openTopic(launchToMenu(), R.id.layoutTopic5, MapActivity.class);
        assertEquals("file:///android_asset/interactive_map/map.html", shadowOf(map.webViewMap).getLastLoadedUrl());
        RecordingWebView page = new RecordingWebView(map);
        // Only the activity's field changes; the layout still holds the first view, and its shadow
        // keeps the WebViewClient used below.
        map.webViewMap = page;

        shadowOf((WebView) map.findViewById(R.id.webViewMap)).getWebViewClient().onPageFinished(page, "map.html");

        // Four calls: init, one createMarker for each of the two map points, then
        // createMarkerFinished, in that order.
        assertEquals(4, page.urls.size());
        assertEquals("javascript:init()", page.urls.get(0));
        assertTrue(page.urls.get(1).startsWith("javascript:createMarker([120,340],\"Barr Smith Library\",5,\"<a href="));
        assertTrue(page.urls.get(1).contains("AndroidCallback(5)"));
        assertTrue(page.urls.get(1).contains("<br>Books \\u0026amp\\u003b study rooms\\u002c open 8am to 10pm"));
        assertTrue(page.urls.get(2).startsWith("javascript:createMarker([400,220],\"Hub Central\",6,"));
        assertEquals("javascript:createMarkerFinished()", page.urls.get(3));

        // Point 5 goes straight to its item, while point 6 below opens the Hub Central list.
        bridge(map).mapLocationClicked(5);
        settle();
        next(map, PinboardItemViewActivity.class);
        assertEquals("library_hours.html", appglobals.selectedPinboardItem.getName());

        bridge(map).mapLocationClicked(6);
        settle();
        next(map, PinboardActivity.class);
        assertEquals("Hub Central", appglobals.selectedTopicName);
    }

    @Test
    public void tourPlaysItsClipThenShowsTheMapWithTheTourMarkers() throws Exception {
        TourActivity tour = openTopic(launchToMenu(), R.id.layoutTopic1, TourActivity.class);
        // The tour loads the map points before its clip plays.
        assertEquals(2, appglobals.mapPointPopup.size());

        ShadowVideoView video = shadowOf((VideoView) tour.findViewById(R.id.videoTour));
        assertEquals("android.resource://com.cyvotro.adelaide_uni/" + R.raw.tour_video, video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        assertTrue(tour.getResources().openRawResource(R.raw.tour_video).available() > 0);

        // Calling the completion listener by hand ends the clip, which is enough to finish the
        // tour and start the map.
        video.getOnCompletionListener().onCompletion(null);

        assertTrue(tour.isFinishing());
        next(tour, MapActivity.class);
    }

    @Test
    public void backLeavesTheTour() {
        TourActivity tour = openTopic(launchToMenu(), R.id.layoutTopic1, TourActivity.class);

        tour.onBackPressed();

        assertTrue(tour.isFinishing());
    }
}
