/*
 * Opens pinboard items of several file kinds and checks which part of the item screen each kind
 * uses: an image preview that expands, a video view, the audio player fragment, a web view for
 * pages and for addresses read from .webloc files, and an outside viewer for downloaded documents.
 * When a document has no viewer, or storage is removed, the user gets a toast and nothing starts.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.file.Files;

/** An item's file is shown by its kind. */
public class ItemViewTest extends HubTestBase {

    /**
     * Returns a view's visibility so each check compares it with View.VISIBLE or View.GONE.
     */
    private static int visibility(PinboardItemViewActivity item, int id) {
        return item.findViewById(id).getVisibility();
    }

    @Test
    public void imageIsShownAndATapExpandsIt() {
        PinboardItemViewActivity item = openListItem("great_hall.png");
        assertEquals("Great Hall", ((TextView) item.findViewById(R.id.textBannerHeading)).getText().toString());
        assertEquals("Bonython Hall on North Terrace", ((TextView) item.findViewById(R.id.txtSummary)).getText().toString());
        assertEquals(View.VISIBLE, visibility(item, R.id.layoutImagePreview));
        assertEquals(View.GONE, visibility(item, R.id.webView));

        // The expanded image is its own view: the preview tap turns it from GONE to VISIBLE and
        // its own tap hides it again.
        item.findViewById(R.id.imgPreview).performClick();
        assertEquals(View.VISIBLE, visibility(item, R.id.imgExpanded));
        item.findViewById(R.id.imgExpanded).performClick();
        assertEquals(View.GONE, visibility(item, R.id.imgExpanded));

        // The header works as a back control, so a tap finishes the item screen.
        item.findViewById(R.id.layoutHeader).performClick();
        assertTrue(item.isFinishing());
    }

    @Test
    public void videoPlaysAudioGetsThePlayerAndAPageLoads() {
        PinboardItemViewActivity video = openListItem("campus_video.mp4");
        ShadowVideoView player = shadowOf((VideoView) video.findViewById(R.id.videoView));
        assertEquals(View.VISIBLE, visibility(video, R.id.layoutThumbnail));
        assertEquals("http://elockers.example/files/campus_video.mp4", player.getVideoURIString());
        // START means playback was asked for as soon as the item opened, with no tap needed.
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        PinboardItemViewActivity audio = openListItem("welcome_talk.mp3");
        assertEquals(View.VISIBLE, visibility(audio, R.id.layoutAudioController));
        AudioPlayerFragment fragment = (AudioPlayerFragment) audio.getSupportFragmentManager().findFragmentById(R.id.layoutAudioController);
        // The list name is welcome_talk.mp3 but the address ends in welcome.mp3, so the player
        // gets the item's file address in its audioUrl argument and not an address built from the
        // name.
        assertEquals("http://elockers.example/files/welcome.mp3", fragment.getArguments().getString("audioUrl"));

        PinboardItemViewActivity page = openListItem("orientation.html");
        assertEquals(View.VISIBLE, visibility(page, R.id.webView));
        assertEquals("http://elockers.example/files/orientation.html",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void weblocLinkOpensItsAddressOrSaysItHasNone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PinboardItemViewActivity portal = openListItem("student_portal.webloc");
        // The web view loads the address the link resolves to, here the orientation page, and not
        // the .webloc file itself.
        assertEquals("http://elockers.example/files/orientation.html",
                shadowOf((WebView) portal.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.VISIBLE, visibility(portal, R.id.webView));

        PinboardItemViewActivity old = openListItem("old_portal.webloc");
        assertEquals(old.getString(R.string.webloc_no_url), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, visibility(old, R.id.webView));
    }

    @Test
    public void documentIsFetchedAndHandedToAViewer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        PinboardItemViewActivity item = openListItem("course_guide.pdf");

        // By the time openListItem returns, the download has finished and the viewer intent is
        // queued.
        Intent view = shadowOf(item).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        File file = new File(view.getData().getPath());
        // The copy is saved in the app's data folder under /files with the item's own name, for
        // example files/course_guide.pdf.
        assertEquals(new File(appglobals.getDataFolder(item, "/files"), "course_guide.pdf"), file);
        // Comparing the text with the source file shows the whole file was written, not just
        // created.
        assertEquals(Files.readString(java.nio.file.Paths.get("stubs/files/course_guide.pdf")), Files.readString(file.toPath()));
        assertEquals(View.GONE, visibility(item, R.id.progressBar));
    }

    @Test
    public void documentWithoutAViewerOrStorageIsToldSo() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With checkActivities(true), Robolectric fails any intent that no installed activity can
        // handle, so the PDF finds no viewer and the no_application toast appears.
        shadowOf(appglobals).checkActivities(true);
        PinboardItemViewActivity item = openListItem("course_guide.pdf");
        assertEquals(item.getString(R.string.no_application), ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // Clearing old toasts makes the next check see the toast from this second open.
        ShadowToast.reset();
        item = openListItem("course_guide.pdf");
        assertEquals(item.getString(R.string.no_external_storage), ShadowToast.getTextOfLatestToast());
        // With storage removed, nothing is handed to a viewer.
        assertNull(shadowOf(item).getNextStartedActivity());
    }
}
