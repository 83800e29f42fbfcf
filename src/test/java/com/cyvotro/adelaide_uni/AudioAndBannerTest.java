/*
 * Tests the audio player and the banner on an item view opened through HubTestBase.openListItem.
 * ShadowMediaPlayer is told what AUDIO holds, or that it fails. idleFor moves the main looper's
 * clock forward, which drives the preparation delay, the 500 ms seek updates and the banner timer.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** The audio player and the rotating banner of the item view. */
public class AudioAndBannerTest extends HubTestBase {

    /**
     * The address ShadowMediaPlayer is given media info or an exception for before the item opens.
     */
    static final String AUDIO = "http://elockers.example/files/welcome.mp3";

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void audioPreparesPlaysFollowsSeeksAndPauses() {
        // MediaInfo(8000, 300): an 8000 ms file that takes 300 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(8000, 300));
        PinboardItemViewActivity item = openListItem("welcome_talk.mp3");
        View play = item.findViewById(R.id.buttonControllerPlay);
        View pause = item.findViewById(R.id.buttonControllerPause);
        SeekBar seekBar = (SeekBar) item.findViewById(R.id.seekBar);
        assertEquals(View.VISIBLE, item.findViewById(R.id.progressAudio).getVisibility());

        // Passing the 300 ms preparation delay lets onPrepared run.
        idleFor(300);
        assertEquals(View.GONE, item.findViewById(R.id.progressAudio).getVisibility());
        assertEquals(8000, seekBar.getMax());

        play.performClick();
        assertEquals(View.VISIBLE, pause.getVisibility());
        assertEquals(View.GONE, play.getVisibility());
        // After 2000 ms of playback the bar's last update can trail the position by up to one 500
        // ms step, so 1500 is the bound checked.
        idleFor(2000);
        assertTrue(seekBar.getProgress() >= 1500);

        AudioPlayerFragment player = (AudioPlayerFragment) item.getSupportFragmentManager()
                .findFragmentById(R.id.layoutAudioController);
        // Calls the listener directly, as a drag would, with fromUser true so that it seeks.
        player.onProgressChanged(seekBar, 6000, true);
        // One update period later the bar has copied the new position.
        idleFor(500);
        assertTrue(seekBar.getProgress() >= 6000);

        pause.performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        // While paused no update runs, so the bar keeps its value for the next 1000 ms.
        int paused = seekBar.getProgress();
        idleFor(1000);
        assertEquals(paused, seekBar.getProgress());
    }

    @Test
    public void audioThatCannotBePlayedIsToldSo() {
        // Makes setDataSource throw, so the fragment's catch calls onError.
        ShadowMediaPlayer.addException(DataSource.toDataSource(AUDIO), new IOException("unreadable"));
        PinboardItemViewActivity item = openListItem("welcome_talk.mp3");

        assertEquals(item.getString(R.string.media_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, item.findViewById(R.id.progressAudio).getVisibility());
        assertEquals(View.GONE, item.findViewById(R.id.buttonControllerPlay).getVisibility());
    }

    @Test
    public void bannerShowsTheNextSectionImageEverySevenAndAHalfSeconds() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AUDIO), new ShadowMediaPlayer.MediaInfo(8000, 0));
        PinboardItemViewActivity item = openListItem("welcome_talk.mp3");
        // The banner is a framework fragment, so it is looked up through getFragmentManager.
        assertTrue(item.getFragmentManager().findFragmentById(R.id.fragmentBanner) instanceof SectionsBannerFragment);
        ImageSwitcher switcher = (ImageSwitcher) item.findViewById(R.id.imageBannerSwitcher);
        int[] pics = {R.drawable.uni_adelaide_sections_01, R.drawable.uni_adelaide_sections_02,
                R.drawable.uni_adelaide_sections_03, R.drawable.uni_adelaide_sections_04};

        // An all-null before array makes any shown drawable count as new. binarySearch finds its
        // index in pics and expects pics in ascending order.
        int shown = Arrays.binarySearch(pics, newPicture(new Drawable[2], switcher));
        for (int step = 1; step <= 4; step++) {
            Drawable[] before = {image(switcher, 0).getDrawable(), image(switcher, 1).getDrawable()};
            // Nothing changes at 7400 ms; by 7500 ms the next picture has appeared. The index
            // wraps, so with shown at 3 and step 1 the test expects pics[0].
            idleFor(7400);
            assertEquals(0, newPicture(before, switcher));
            idleFor(100);
            assertEquals(pics[(shown + step) % 4], newPicture(before, switcher));
        }
    }

    private static ImageView image(ImageSwitcher switcher, int child) {
        // Children 0 and 1 are the switcher's two image views.
        return (ImageView) switcher.getChildAt(child);
    }

    /** The picture the switcher was last given, or 0 when it was given none since then. */
    private static int newPicture(Drawable[] before, ImageSwitcher switcher) {
        for (int child = 0; child < 2; child++) {
            Drawable drawable = image(switcher, child).getDrawable();
            // A child whose drawable is non-null and not the same object as before counts as new;
            // its resource id is read back.
            if (drawable != null && drawable != before[child]) return shadowOf(drawable).getCreatedFromResId();
        }
        return 0;
    }
}
