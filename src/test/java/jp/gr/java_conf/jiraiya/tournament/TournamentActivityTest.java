/*
 * Runs the bracket editing screen under Robolectric against a saved four-team tournament and holds
 * the helpers that MatchOrderListActivityTest reuses. Each test writes tour0.xml and opens the
 * screen through open, which names that file in the launch intent. It then acts as a user would:
 * taps beside a match to pick winners, clicks a team or long-clicks a match for their popup menus,
 * and presses dialog buttons. Results are read from the BracketView tree, from files under the
 * app's files directory, or from a second opening of the screen after the first is closed.
 */
package jp.gr.java_conf.jiraiya.tournament;

import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.choose;
import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.click;
import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.latestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import app.tournament.ui.BracketView;
import app.tournament.ui.TeamImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TournamentActivityTest {

    /**
     * A final whose two children are first-round matches, Red against Blue and Green against
     * White; the other test class edits this text by exact match on name="Red", so that spelling
     * must stay.
     */
    static final String FOUR_TEAMS = "<?xml version='1.0' encoding='UTF-8' ?>"
            + "<tournament name=\"Spring cup\"><match>"
            + "<match><team name=\"Red\" /><team name=\"Blue\" /></match>"
            + "<match><team name=\"Green\" /><team name=\"White\" /></match>"
            + "</match></tournament>";

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void saveFourTeams() throws IOException {
        // Overwrites the file so each test starts from the four teams.
        try (OutputStream out = app.openFileOutput("tour0.xml", 0)) {
            out.write(FOUR_TEAMS.getBytes("UTF-8"));
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type) {
        // The screen finds its tournament through the filename extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("filename", "tour0.xml");
        // setup takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Idling the main looper runs work posted during startup, so the views are built before a
        // test reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static BracketView root(Activity activity) {
        // The top match of the bracket, here the final, is the content layout's first child.
        return (BracketView) ((LinearLayout) activity.findViewById(R.id.content)).getChildAt(0);
    }

    static String name(View team) {
        // The view is cast to TextView, so passing any other kind of view throws
        // ClassCastException.
        return ((TextView) team).getText().toString();
    }

    /** A finger put down and lifted at (x, y) of the view. */
    static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share the coordinates and are 50 ms apart; idling afterwards lets posted
        // handlers run before the caller checks the result.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void tapSide(BracketView match, int side) {
        View team = match.getChildAt(side);
        // x is the middle of the match's left padding and y the vertical centre of the chosen
        // team, so the tap lands beside that team rather than on it; for a team spanning 0 to 40,
        // y is 20.
        tap(match, match.getPaddingLeft() / 2f, (team.getTop() + team.getBottom()) / 2f);
    }

    static File picture(int color) throws IOException {
        // A 40 by 30 bitmap filled with one colour, so any pixel shows which picture was loaded.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return GeneratorActivityTest.png(bitmap);
    }

    /** The text field of a dialog built around one. */
    static EditText field(AlertDialog dialog) {
        android.view.ViewGroup custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        // Relies on the dialog's custom view being a LinearLayout whose first child is the
        // EditText.
        return (EditText) ((LinearLayout) custom.getChildAt(0)).getChildAt(0);
    }

    static PopupMenu teamMenu(View team) {
        team.performClick();
        // A click on a team opens its menu, while matchMenu uses a long click; in both cases the
        // latest popup is the one just shown.
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /** Rename from the team's menu: the field starts with the shown name. */
    static void rename(View team, String shown, String newName) {
        choose(teamMenu(team), R.id.set_teamname);
        AlertDialog dialog = latestDialog();
        assertEquals(shown, field(dialog).getText().toString());
        field(dialog).setText(newName);
        click(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static PopupMenu matchMenu(View match) {
        match.performLongClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    @Test
    public void showsTheTitleAndNumbersTheFirstRoundFirst() {
        TournamentActivity activity = open(TournamentActivity.class).get();
        assertEquals("Spring cup", name(activity.findViewById(R.id.tournamenttitle)));
        BracketView root = root(activity);
        // Matches are numbered first round first, so the final of three matches is 3 and Red's
        // match is 1.
        assertEquals(3, root.getMatchNumber());
        assertEquals("Red", name(root.findNodeByMatchNumber(1).getChildAt(0)));
        assertEquals("White", name(root.findNodeByMatchNumber(2).getChildAt(1)));
    }

    @Test
    public void tappingBesideTheConnectorPicksAndClearsTheWinner() {
        TournamentActivity activity = open(TournamentActivity.class).get();
        BracketView first = root(activity).findNodeByMatchNumber(1);
        tapSide(first, 1);
        assertEquals(1, first.getWinner());
        tapSide(first, 0);
        assertEquals(0, first.getWinner());
        // Tapping the side that already won clears the winner to -1.
        tapSide(first, 0);
        assertEquals(-1, first.getWinner());
        // a tap right of the connector picks nothing
        tap(first, first.getWidth() - 1, first.getChildAt(0).getBottom() / 2f);
        assertEquals(-1, first.getWinner());
    }

    @Test
    public void matchMenuSwapsAddsAndDeletes() {
        TournamentActivity activity = open(TournamentActivity.class).get();
        BracketView root = root(activity);

        // Swap reverses the sides of one match only, so match 2 still has Green first.
        choose(matchMenu(root.findNodeByMatchNumber(1)), R.id.swap);
        assertEquals("Blue", name(root.findNodeByMatchNumber(1).getChildAt(0)));
        assertEquals("Green", name(root.findNodeByMatchNumber(2).getChildAt(0)));

        root.findNodeByMatchNumber(1).setWinner(0);
        choose(matchMenu(root), R.id.swapall);
        // the matches changed places and sides, and the winner stays with Blue
        assertEquals("White", name(root.findNodeByMatchNumber(1).getChildAt(0)));
        assertEquals("Red", name(root.findNodeByMatchNumber(2).getChildAt(0)));
        // Blue won match 1 as side 0; after swap all it sits on side 1 of match 2, so the winner
        // index becomes 1.
        assertEquals(1, root.findNodeByMatchNumber(2).getWinner());

        // the final can't be deleted: the item is off and the alert says so
        PopupMenu menu = matchMenu(root);
        assertFalse(menu.getMenu().findItem(R.id.delete_match).isEnabled());
        // Choosing the disabled item anyway brings up the can't-delete alert and leaves the root
        // unchanged.
        choose(menu, R.id.delete_match);
        AlertDialog alert = latestDialog();
        assertEquals(app.getString(R.string.alertmsg_cantdelete),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        assertSame(root, root(activity));

        // a first-round match can: its opponent match takes the final's place
        BracketView second = root.findNodeByMatchNumber(2);
        menu = matchMenu(root.findNodeByMatchNumber(1));
        assertTrue(menu.getMenu().findItem(R.id.delete_match).isEnabled());
        choose(menu, R.id.delete_match);
        assertSame(second, root(activity));
        // With one match left, that match is renumbered to 1.
        assertEquals(1, second.getMatchNumber());

        // add match: level 1 puts the match beside a new one of two teams
        choose(matchMenu(second), R.id.add_match);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        BracketView top = root(activity);
        assertSame(second, top.getChildAt(0));
        // The new sibling match holds two team views, and three matches now give the top the
        // number 3.
        assertEquals(2, ((BracketView) top.getChildAt(1)).getChildCount());
        assertEquals(3, top.getMatchNumber());

        // add team: the match meets a new team
        choose(matchMenu(top), R.id.add_team);
        BracketView withTeam = root(activity);
        assertSame(top, withTeam.getChildAt(0));
        assertTrue(withTeam.getChildAt(1) instanceof TextView);
        // A new team beside the existing matches adds one more match, so the top becomes number 4.
        assertEquals(4, withTeam.getMatchNumber());
    }

    @Test
    public void teamMenuAddsRenamesAndDeletes() {
        TournamentActivity activity = open(TournamentActivity.class).get();
        BracketView first = root(activity).findNodeByMatchNumber(1);
        View red = first.getChildAt(0);

        rename(red, "Red", "Crimson");
        assertEquals("Crimson", name(red));

        choose(teamMenu(red), R.id.add_team);
        // Add team wraps Red in a new match in Red's place, with Red on side 0 and a new team on
        // side 1.
        BracketView added = (BracketView) first.getChildAt(0);
        assertSame(red, added.getChildAt(0));
        assertEquals(2, added.getChildCount());

        choose(teamMenu(red), R.id.add_match);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        // Add match nests Red one level deeper again, inside the match just made.
        assertSame(red, ((BracketView) added.getChildAt(0)).getChildAt(0));

        // deleting the team lets its opponent take the match's place
        View blue = first.getChildAt(1);
        assertTrue(teamMenu(blue).getMenu().findItem(R.id.delete_team).isEnabled());
        choose(teamMenu(blue), R.id.delete_team);
        // Here the opponent is the match built around Red, and it replaces match 1 as the final's
        // first child.
        assertSame(added, root(activity).getChildAt(0));
    }

    @Test
    public void picturesAreStoredApartAndRenamingMakesTextAgain() throws IOException {
        TournamentActivity activity = open(TournamentActivity.class).get();
        BracketView first = root(activity).findNodeByMatchNumber(1);
        // Both sides of match 1 get a picture through the content picker, which is answered with a
        // file URI.
        for (int side = 0; side < 2; side++) {
            choose(teamMenu(first.getChildAt(side)), R.id.set_image);
            Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(picture(side == 0 ? Color.RED : Color.BLUE))));
        }
        TeamImageView red = (TeamImageView) first.getChildAt(0);
        TeamImageView blue = (TeamImageView) first.getChildAt(1);
        assertNotNull(red.getDrawable());
        assertNotEquals(red.getURI(), blue.getURI());
        // Each picture is copied into the tournament's own folder under its own numbered name,
        // which is why the two URIs differ.
        assertTrue(new File(app.getFilesDir(), "tour0.files/img0.jpg").exists());
        assertTrue(new File(app.getFilesDir(), "tour0.files/img1.jpg").exists());

        // A picture team's rename field starts empty, and the new name turns it back into a plain
        // TextView, not a subclass.
        rename(blue, "", "Navy");
        assertEquals(TextView.class, first.getChildAt(1).getClass());
        assertEquals("Navy", name(first.getChildAt(1)));

        // a file that is missing or is no picture leaves the team as it was
        File notAPicture = File.createTempFile("notes", ".txt");
        notAPicture.deleteOnExit();
        // Neither a file that does not exist nor a text file may change the team.
        for (File file : new File[] {new File(app.getCacheDir(), "missing.png"), notAPicture}) {
            choose(teamMenu(first.getChildAt(1)), R.id.set_image);
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                    Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            assertEquals("Navy", name(first.getChildAt(1)));
        }
    }

    @Test
    public void titleAndClearAllAndReopenKeepWhatWasSaved() throws IOException {
        ActivityController<TournamentActivity> controller = open(TournamentActivity.class);
        TournamentActivity activity = controller.get();
        BracketView root = root(activity);

        activity.findViewById(R.id.tournamenttitle).performClick();
        AlertDialog dialog = latestDialog();
        EditText field = field(dialog);
        assertEquals("Spring cup", field.getText().toString());
        assertEquals(app.getString(R.string.dialogtitle_tournamenttitle),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        field.setText("Summer cup");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Summer cup", name(activity.findViewById(R.id.tournamenttitle)));

        // Winners are set in code rather than by tapping, so clear all has something to reset.
        root.findNodeByMatchNumber(1).setWinner(0);
        root.findNodeByMatchNumber(2).setWinner(1);
        shadowOf(activity).clickMenuItem(R.id.menu_clearall);
        assertEquals(app.getString(R.string.alertmsg_clearallconfirm),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the winners.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(0, root.findNodeByMatchNumber(1).getWinner());
        shadowOf(activity).clickMenuItem(R.id.menu_clearall);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(-1, root.findNodeByMatchNumber(1).getWinner());
        assertEquals(-1, root.findNodeByMatchNumber(2).getWinner());

        // a picture, a winner, a new name: back saves them, and they come back
        choose(teamMenu(root.findNodeByMatchNumber(2).getChildAt(0)), R.id.set_image);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.GREEN))));
        // After clear all, this fresh pick on match 2 is the winner expected in the saved file.
        tapSide(root.findNodeByMatchNumber(2), 1);
        // The back key goes to onKeyDown before the controller closes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        controller.pause().stop().destroy();

        // A second opening reads tour0.xml again, so everything checked below came from the file.
        activity = open(TournamentActivity.class).get();
        root = root(activity);
        assertEquals("Summer cup", name(activity.findViewById(R.id.tournamenttitle)));
        BracketView second = root.findNodeByMatchNumber(2);
        assertEquals(1, second.getWinner());
        TeamImageView green = (TeamImageView) second.getChildAt(0);
        // Pixel (5, 5) lies inside the 40 by 30 picture; JPEG may shift the channels slightly, so
        // green above 240 and red below 16 stand for pure green.
        int pixel = ((android.graphics.drawable.BitmapDrawable) green.getDrawable()).getBitmap().getPixel(5, 5);
        assertTrue(Color.green(pixel) > 240 && Color.red(pixel) < 16); // stored as JPEG
        assertEquals("White", name(second.getChildAt(1)));
    }
}
