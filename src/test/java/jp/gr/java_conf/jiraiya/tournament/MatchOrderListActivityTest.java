/*
 * Runs the match order screen under Robolectric against a saved four-team tournament whose Red
 * team is given a picture instead of a name. The setup writes tour0.xml into the app's files. Each
 * test opens the screen on that file through the shared open helper and drives it with taps,
 * dialogs and menu items. It then reads the rows or the file written back on close. Rows list the
 * matches in play order, and a winner picked in one row fills the matching slot of a later row.
 */
package jp.gr.java_conf.jiraiya.tournament;

import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.click;
import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.latestDialog;
import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.read;
import static jp.gr.java_conf.jiraiya.tournament.TournamentActivityTest.field;
import static jp.gr.java_conf.jiraiya.tournament.TournamentActivityTest.name;
import static jp.gr.java_conf.jiraiya.tournament.TournamentActivityTest.open;
import static jp.gr.java_conf.jiraiya.tournament.TournamentActivityTest.picture;
import static jp.gr.java_conf.jiraiya.tournament.TournamentActivityTest.tapSide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import app.tournament.ui.BracketView;
import app.tournament.ui.TeamImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MatchOrderListActivityTest {

    /**
     * The files directory of this application is where tour0.xml is written and read back.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * File URI of the red picture, kept to compare against views and against the saved XML.
     */
    String pictureUri;

    @Before
    public void saveFourTeamsOneOfThemAPicture() throws IOException {
        pictureUri = Uri.fromFile(picture(Color.RED)).toString();
        // Mode 0 overwrites any earlier tour0.xml, so each test starts from this document.
        try (OutputStream out = app.openFileOutput("tour0.xml", 0)) {
            // Replacing the name attribute with an image attribute turns Red into a picture team
            // and leaves the rest of the bracket unchanged.
            out.write(TournamentActivityTest.FOUR_TEAMS.replace("name=\"Red\"", "image=\"" + pictureUri + "\"")
                    .getBytes("UTF-8"));
        }
    }

    /**
     * Rows are the content layout's children in play order: index 0 is match #1, and in this
     * bracket index 2 is the final.
     */
    static BracketView row(MatchOrderListActivity activity, int index) {
        return (BracketView) ((LinearLayout) activity.findViewById(R.id.content)).getChildAt(index);
    }

    @Test
    public void rowsFollowThePlayOrderAndPassWinnersOn() {
        MatchOrderListActivity activity = open(MatchOrderListActivity.class).get();
        // Two first-round matches and the final give three rows.
        assertEquals(3, ((LinearLayout) activity.findViewById(R.id.content)).getChildCount());
        assertEquals(pictureUri, ((TeamImageView) row(activity, 0).getChildAt(0)).getURI());
        assertEquals("Blue", name(row(activity, 0).getChildAt(1)));
        assertEquals("Green", name(row(activity, 1).getChildAt(0)));
        // An undecided earlier match shows as a placeholder that names the match whose winner will
        // fill the slot.
        assertEquals("Winner of #1", name(row(activity, 2).getChildAt(0)));
        assertEquals("Winner of #2", name(row(activity, 2).getChildAt(1)));

        // Picking the picture team in match #1 must carry its image, not just a name, into the
        // final's first slot, so that slot becomes a TeamImageView with a loaded drawable.
        tapSide(row(activity, 0), 0);
        assertEquals(0, row(activity, 0).getWinner());
        TeamImageView entrant = (TeamImageView) row(activity, 2).getChildAt(0);
        assertEquals(pictureUri, entrant.getURI());
        assertNotNull(entrant.getDrawable());

        tapSide(row(activity, 1), 1);
        assertEquals("White", name(row(activity, 2).getChildAt(1)));
        // Tapping the side that already won clears the winner, and the final's slot falls back to
        // its placeholder.
        tapSide(row(activity, 1), 1);
        assertEquals("Winner of #2", name(row(activity, 2).getChildAt(1)));
    }

    @Test
    public void titleAndClearAllAreSavedOnBack() throws IOException {
        ActivityController<MatchOrderListActivity> controller = open(MatchOrderListActivity.class);
        MatchOrderListActivity activity = controller.get();
        // Winners are set in a first-round match and in the final, so clear all has both levels to
        // reset.
        tapSide(row(activity, 1), 0);
        tapSide(row(activity, 2), 1);
        assertEquals(1, row(activity, 2).getWinner());

        activity.findViewById(R.id.tournamenttitle).performClick();
        AlertDialog dialog = latestDialog();
        field(dialog).setText("Final day");
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Clear all asks first; the positive button resets every row to -1 and puts the final's
        // slots back to placeholders.
        shadowOf(activity).clickMenuItem(R.id.menu_clearall);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, row(activity, 1).getWinner());
        assertEquals(-1, row(activity, 2).getWinner());
        assertEquals("Winner of #2", name(row(activity, 2).getChildAt(1)));

        // One new pick after the clear, so the saved file should hold a winner only for match 1.
        tapSide(row(activity, 0), 1);
        // Closing the activity writes the bracket back to tour0.xml.
        controller.pause().stop().destroy();
        String xml = read(app, "tour0.xml");
        assertTrue(xml.contains("name=\"Final day\""));
        assertTrue(xml.contains("<match number=\"1\" winner=\"1\">"));
        // Match 2 is saved with no winner attribute, which shows the clear reached the file; the
        // image attribute must also survive the round trip.
        assertTrue(xml.contains("<match number=\"2\">"));
        assertTrue(xml.contains("image=\"" + pictureUri + "\""));
    }

    @Test
    public void aTournamentOfOneTeamOpensClearsAndClosesInBothScreens() throws IOException {
        // Each screen is run on a tournament of one team and no match; the test passes if the
        // title shows and opening, clearing and closing throw nothing.
        for (Class<? extends Activity> screen : Arrays.asList(MatchOrderListActivity.class, TournamentActivity.class)) {
            // The file is written again for each screen, because closing the first screen may save
            // over it.
            try (OutputStream out = app.openFileOutput("tour0.xml", 0)) {
                out.write("<tournament name=\"Solo\"><team name=\"Red\" /></tournament>".getBytes("UTF-8"));
            }
            ActivityController<? extends Activity> controller = open(screen);
            assertEquals("Solo", name(controller.get().findViewById(R.id.tournamenttitle)));
            shadowOf(controller.get()).clickMenuItem(R.id.menu_clearall);
            click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
            controller.pause().stop().destroy();
        }
    }
}
