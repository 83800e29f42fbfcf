/*
 * Checks a topic's item list and the folder screen. The list tests read rows through the adapter
 * and find them by name with the row helper. They check which screen a row opens and that
 * duplicate loads send only one request. The folder tests read the title, the HTML description, up
 * to three fun facts and strips of item icons. In these strips audio goes to a player fragment,
 * items are ordered by number prefix, and captions fall back to headings or file names. A folder
 * screen opened with nothing selected finishes and starts another screen.
 */
package com.cyvotro.adelaide_uni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;

/** The list of a topic's items and a folder with its fun facts and strips. */
public class PinboardTest extends HubTestBase {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheTopicsItemsAndOpensThem() {
        PinboardActivity list = openTopicList();
        ListView rows = list.getListView();
        assertEquals(list.getString(R.string.topic_2), text(list.getWindow().getDecorView(), R.id.textBannerHeading));
        assertEquals(8, rows.getAdapter().getCount());

        // getView with a null convertView builds a fresh row for the video item.
        View video = rows.getAdapter().getView(row("campus_video.mp4"), null, rows);
        assertEquals("Campus Video", text(video, R.id.txtTitle));
        assertEquals("A short look at the campus", text(video, R.id.txtDetails));
        assertEquals(View.VISIBLE, video.findViewById(R.id.txtDetails).getVisibility());

        rows.performItemClick(null, row("great_hall.png"), 0);
        next(list, PinboardItemViewActivity.class);
        assertEquals("great_hall.png", appglobals.selectedPinboardItem.getName());

        // Faculties is a folder, so its row opens the folder screen and not the item view.
        rows.performItemClick(null, row("Faculties"), 0);
        next(list, PinboardFolderViewActivity.class);

        list.findViewById(R.id.layoutHeader).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void aLoadInTheListRunsOnceAndListsItsItemsThere() {
        PinboardActivity list = openTopicList();
        // Requests already made while the list opened are counted first, so only new ones are
        // measured.
        int requests = hub.queries.size();

        list.loadPinboard("topic", null);
        // The second call comes before the first has settled and is dropped, which gives one new
        // request while the list stays open with its eight rows.
        list.loadPinboard("topic", null);
        settle();

        assertEquals(requests + 1, hub.queries.size());
        assertFalse(list.isFinishing());
        assertEquals(8, list.getListView().getAdapter().getCount());
    }

    @Test
    public void folderShowsItsTextFunFactsAndSortedStrips() {
        PinboardActivity list = openTopicList();
        list.getListView().performItemClick(null, row("Faculties"), 0);
        PinboardFolderViewActivity folder = next(list, PinboardFolderViewActivity.class);
        View screen = folder.getWindow().getDecorView();

        assertEquals("Faculties", text(screen, R.id.txtTitle));
        assertEquals("Five faculties, one campus", text(screen, R.id.txtDetails));
        // The description goes to the web view as HTML, with its lines joined by <br/>.
        assertTrue(shadowOf((android.webkit.WebView) folder.findViewById(R.id.webViewDescription)).getLastLoadData()
                .data.contains("Each faculty has its own building.<br/>Visit them all on the tour."));
        assertEquals("Did you know?", text(screen, R.id.textFunFactTitle));
        assertEquals("The university was founded in 1874.", text(screen, R.id.textFunFact1));
        assertEquals(View.VISIBLE, folder.findViewById(R.id.textFunFact2).getVisibility());
        assertEquals(View.GONE, folder.findViewById(R.id.textFunFact3).getVisibility());

        // The first strip starts with audio, which goes to the player instead of the strip
        assertEquals("Welcome", text(screen, R.id.textOneHeading));
        AudioPlayerFragment player = (AudioPlayerFragment) folder.getSupportFragmentManager()
                .findFragmentById(R.id.audio_fragment_container);
        assertEquals("http://elockers.example/files/welcome.mp3", player.getArguments().getString("audioUrl"));
        // Once the audio item is taken out, the strip is left with one captioned icon.
        ViewGroupCaptions one = new ViewGroupCaptions(folder.findViewById(R.id.layoutOneItems));
        assertEquals("[A walk along North Terrace]", one.captions);

        // Number prefixes sort 1, 2, 10; a caption is the summary, else the heading
        assertEquals("Study Areas", text(screen, R.id.textTwoHeading));
        ViewGroupCaptions two = new ViewGroupCaptions(folder.findViewById(R.id.layoutTwoItems));
        // Text order would put 10 before 2; here Engineering comes third.
        assertEquals("[Arts, Science, Engineering]", two.captions);
        // With only two strips filled, the third strip's layout is hidden.
        assertEquals(View.GONE, folder.findViewById(R.id.layoutThree).getVisibility());

        // icon(2) is the third icon, the engineering PDF, and its tap opens that file in the item
        // view.
        two.icon(2).performClick();
        next(folder, PinboardItemViewActivity.class);
        assertEquals("10_engineering.pdf", appglobals.selectedPinboardItem.getName());

        folder.findViewById(R.id.layoutHeader).performClick();
        assertTrue(folder.isFinishing());
    }

    @Test
    public void aFolderAndItsItemsWithoutTemplateDataShowTheirNames() {
        // Trail 4's topic 3 opens a folder whose data lacks the template fields used above.
        storeUser("Other", com.cyvotro.adelaide_uni.globals.ApplicationGlobals.TRAIL_4_REQUEST);
        PinboardFolderViewActivity folder = openTopic(next(launch(), MenuActivity.class), R.id.layoutTopic3, PinboardFolderViewActivity.class);
        View screen = folder.getWindow().getDecorView();

        assertEquals("Open Day", text(screen, R.id.txtTitle));
        // With no fun facts, the whole fun facts holder is hidden.
        assertEquals(View.GONE, folder.findViewById(R.id.frameLayoutFunFactsFragmentHolder).getVisibility());
        assertEquals("Program", text(screen, R.id.textOneHeading));
        // With no summary or heading, the caption is the file name.
        assertEquals("[open_day_program.pdf]", new ViewGroupCaptions(folder.findViewById(R.id.layoutOneItems)).captions);
    }

    /** The icons and captions of one folder strip. */
    static class ViewGroupCaptions {
        final android.view.ViewGroup strip;
        /**
         * The captions in child order, joined as [a, b, c].
         */
        final String captions;

        ViewGroupCaptions(View strip) {
            this.strip = (android.view.ViewGroup) strip;
            StringBuilder all = new StringBuilder();
            for (int i = 0; i < this.strip.getChildCount(); i++) {
                // Each child is expected to be a RelativeLayout whose child 0 is the icon and
                // child 1 the caption TextView.
                RelativeLayout item = (RelativeLayout) this.strip.getChildAt(i);
                all.append(i == 0 ? "" : ", ").append(((TextView) item.getChildAt(1)).getText());
            }
            captions = "[" + all + "]";
        }

        ImageView icon(int index) {
            // Returns the icon of the strip item at the given index, counting from 0.
            return (ImageView) ((RelativeLayout) strip.getChildAt(index)).getChildAt(0);
        }
    }

    @Test
    public void aFolderWithoutItemsGoesBackToTheSplashScreen() {
        // Built with no topic or item selected, so the folder has nothing to show.
        PinboardFolderViewActivity folder = org.robolectric.Robolectric.buildActivity(PinboardFolderViewActivity.class).setup().get();
        assertTrue(folder.isFinishing());
        // Finishing is not enough: another screen must also be started.
        assertFalse(shadowOf(folder).getNextStartedActivity() == null);
    }
}
