/*
 * Robolectric tests for MainActivity, the tournament list. They cover the storage permission flow,
 * the listing of tour files by title, creating, opening and deleting tournaments, and the app info
 * and generator menu items. The static helpers here, STORAGE, read, latestDialog, click and
 * titleAt, are also used by GeneratorActivityTest.
 */
package jp.gr.java_conf.jiraiya.tournament;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permission the list screen asks for before it shows any tournament.
     */
    static final String STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;

    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a minimal tournament, one match of teams A and B, named by title. The title is pasted
     * into the attribute as is, so it must not hold quotes or markup. Mode 0 is private and
     * replaces an existing file.
     */
    static void writeTour(Application app, String file, String title) throws IOException {
        try (FileOutputStream out = app.openFileOutput(file, 0)) {
            out.write(("<?xml version='1.0' encoding='UTF-8' ?><tournament name=\"" + title
                    + "\"><match><team name=\"A\" /><team name=\"B\" /></match></tournament>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Reads a file from the app's files folder as UTF-8 text.
     */
    static String read(Application app, String file) throws IOException {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()),
                StandardCharsets.UTF_8);
    }

    /**
     * Casts the last shown dialog, so it only works when that dialog is an androidx AlertDialog.
     */
    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idling after the click lets the button's posted handling run before the test checks its
     * effects.
     */
    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The permission is granted before setup, so the list is built in onCreate.
     */
    MainActivity startGranted() {
        shadowOf(app).grantPermissions(STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Adapter items are maps; the shown title is stored under "title".
     */
    static String titleAt(ListView list, int position) {
        @SuppressWarnings("unchecked")
        Map<String, String> item = (Map<String, String>) list.getAdapter().getItem(position);
        return item.get("title");
    }

    @Test
    public void refusedPermissionExplainsAndGrantedPermissionShowsTheList() throws IOException {
        writeTour(app, "tour0.xml", "Spring cup");
        // Without the permission, setup requests it and shows no list.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(activity.findViewById(R.id.tournamentlist));

        // refused, and the system would ask again: the explaining dialog closes the app
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        // Request code 1 is passed as it is; only the results array decides the branch here.
        activity.onRequestPermissionsResult(1, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = latestDialog();
        assertNotNull(dialog.findViewById(R.id.privacy_policy));
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // refused for good: OK opens the app's settings
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(1, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        // the rationale's OK requests the permission
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // When a rationale is due at start, the rationale dialog comes first and nothing is
        // requested until its OK is pressed.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // granted: the screen is made again with the list
        shadowOf(app).grantPermissions(STORAGE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // After the grant the screen is rebuilt, and idling lets that happen before the list is
        // read.
        controller.get().onRequestPermissionsResult(1, new String[] {STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.tournamentlist);
        assertEquals("Spring cup", titleAt(list, 0));
    }

    @Test
    public void listsEveryTourFileByTitleSorted() throws IOException {
        writeTour(app, "tour0.xml", "Winter cup");
        writeTour(app, "tour1.xml", "Autumn cup");
        // Not named tourN, so it is not listed.
        writeTour(app, "notes.xml", "Not a tournament");
        // An empty tour file can't be read and is skipped without failing the listing.
        app.openFileOutput("tour2.xml", 0).close(); // unreadable: left out
        ListView list = startGranted().findViewById(R.id.tournamentlist);
        assertEquals(2, list.getAdapter().getCount());
        // Sorted by title, so Autumn comes before Winter whatever the file order.
        assertEquals("Autumn cup", titleAt(list, 0));
        assertEquals("Winter cup", titleAt(list, 1));
    }

    @Test
    public void newTournamentIsNumberedFromTeamOneAndOpens() throws IOException {
        MainActivity activity = startGranted();
        // Two rounds, expecting the new files to be numbered tour0 and then tour1.
        for (String file : new String[] {"tour0.xml", "tour1.xml"}) {
            shadowOf(activity).clickMenuItem(R.id.menu_new_tournament);
            AlertDialog dialog = latestDialog();
            NumberPicker picker = dialog.findViewById(R.id.numpicker_level);
            TextView hint = dialog.findViewById(R.id.textView_hint);
            // The level starts at 3, shown as 8 teams; level 2 shows 4.
            assertEquals("8 teams", hint.getText().toString());
            picker.setValue(2);
            // The listener is called by hand, from 3 to 2, so that the hint updates as it would on
            // a user's change.
            shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 3, 2);
            assertEquals("4 teams", hint.getText().toString());
            click(dialog, DialogInterface.BUTTON_POSITIVE);

            String xml = read(app, file);
            // Teams are named from Team 1 up to the team count, so there is no Team 5 for four
            // teams.
            assertTrue(xml.contains("Team 1") && xml.contains("Team 4"));
            assertFalse(xml.contains("Team 5"));
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(TournamentActivity.class.getName(), opened.getComponent().getClassName());
            // The new file name is passed to the bracket screen in the "filename" extra.
            assertEquals(file, opened.getStringExtra("filename"));
        }
        ListView list = activity.findViewById(R.id.tournamentlist);
        // Both new tournaments appear in the refreshed list.
        assertEquals(2, list.getAdapter().getCount());

        // With openMode 1, a new tournament opens in the match order list instead.
        activity.openMode = 1;
        shadowOf(activity).clickMenuItem(R.id.menu_new_tournament);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(MatchOrderListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tapOpensTheBracketOrTheMatchOrder() throws IOException {
        writeTour(app, "tour0.xml", "Cup");
        MainActivity activity = startGranted();
        ListView list = activity.findViewById(R.id.tournamentlist);
        View row = list.getAdapter().getView(0, null, list);
        // A plain tap follows openMode 0 by default and opens the bracket with that file.
        list.performItemClick(row, 0, 0);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(TournamentActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("tour0.xml", opened.getStringExtra("filename"));

        activity.openMode = 1;
        list.performItemClick(row, 0, 0);
        assertEquals(MatchOrderListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    PopupMenu longPress(ListView list) {
        View row = list.getAdapter().getView(0, null, list);
        // The long-click listener is called directly; it shows a popup menu, read back as the
        // latest one.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    static void choose(PopupMenu popup, int id) {
        // Runs the popup's item handler as if the item with that id had been chosen.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
    }

    @Test
    public void longPressOpensOrDeletesAfterConfirming() throws IOException {
        writeTour(app, "tour0.xml", "Cup");
        // A picture folder beside the tour file, which deleting must also remove.
        File pictures = new File(app.getFilesDir(), "tour0.files");
        pictures.mkdirs();
        new File(pictures, "img0.jpg").createNewFile();
        MainActivity activity = startGranted();
        ListView list = activity.findViewById(R.id.tournamentlist);

        choose(longPress(list), R.id.open_matchlist);
        // Choosing open sets openMode as well, so later plain taps follow the same choice.
        assertEquals(1, activity.openMode);
        assertEquals(MatchOrderListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        choose(longPress(list), R.id.open_tournament);
        assertEquals(0, activity.openMode);
        assertEquals(TournamentActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        choose(longPress(list), R.id.delete_tournament);
        // Cancelling the confirm dialog keeps the file.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(app.getFilesDir(), "tour0.xml").exists());

        choose(longPress(list), R.id.delete_tournament);
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(app.getFilesDir(), "tour0.xml").exists());
        // The picture folder is removed along with its contents.
        assertFalse(pictures.exists());
        // The list is rebuilt from the files and is now empty.
        assertEquals(0, ((ListView) activity.findViewById(R.id.tournamentlist)).getAdapter().getCount());
    }

    @Test
    public void appInfoShowsTheVersionAndTheGeneratorOpensFromTheMenu() {
        MainActivity activity = startGranted();
        shadowOf(activity).clickMenuItem(R.id.menu_appinfo);
        TextView version = latestDialog().findViewById(R.id.application_version);
        // The version line is shown as "Version " followed by the version name.
        assertEquals("Version 1.0", version.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_generate);
        // The generate item opens GeneratorActivity.
        assertEquals(GeneratorActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
