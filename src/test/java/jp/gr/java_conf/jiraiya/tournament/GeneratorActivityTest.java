/*
 * Robolectric tests, with native graphics, for GeneratorActivity, the screen that loads a picture
 * of a hand-drawn bracket, traces it and saves the result as a tournament. The helpers build each
 * state in order. drawnBracket paints a known four-team bracket to a PNG. openWith starts the
 * activity, answers its picture chooser with that file and closes the guide dialog. traced then
 * taps the winner's end and runs analyze, and awaitTrace waits for the worker thread to finish.
 * The dialog, click and read helpers come from MainActivityTest; tap, field, open and root come
 * from TournamentActivityTest.
 */
package jp.gr.java_conf.jiraiya.tournament;

import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.click;
import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.latestDialog;
import static jp.gr.java_conf.jiraiya.tournament.MainActivityTest.read;
import static jp.gr.java_conf.jiraiya.tournament.TournamentActivityTest.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.tournament.ui.BracketView;
import app.tournament.ui.PerspectiveCropView;
import app.tournament.ui.PixelTraceView;
import app.tournament.ui.TeamImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GeneratorActivityTest {

    /**
     * Used for its files folder, its strings and its package manager.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes the bitmap as a lossless PNG to a temporary file that is deleted when the JVM exits;
     * the tests pass it on as a file Uri.
     */
    static File png(Bitmap bitmap) throws IOException {
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Four teams drawn in black on white, the winner's end at (270, 200), a name box beside each team. */
    static File drawnBracket() throws IOException {
        // Layout in picture pixels on a 300 by 400 canvas: team lines run from x 90 to 150 at y
        // 60, 140, 260 and 340, each with a 60 by 30 box at its left. First-round joins at x 150
        // branch at y 100 and 300, the second-round join at x 210 branches at y 200, and the final
        // runs to (270, 200). That gives three T junctions, at (150, 100), (150, 300) and (210,
        // 200), and four team ends, which are the counts the analysis tests expect.
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        Paint ink = new Paint();
        ink.setColor(Color.BLACK);
        // Three-pixel strokes, so every line is several pixels thick for the trace to follow.
        ink.setStrokeWidth(3);
        ink.setStyle(Paint.Style.STROKE);
        for (int y : new int[] {60, 140, 260, 340}) {
            canvas.drawLine(90, y, 150, y, ink);
            canvas.drawRect(20, y - 15, 80, y + 15, ink);
        }
        canvas.drawLine(150, 60, 150, 140, ink);
        canvas.drawLine(150, 260, 150, 340, ink);
        canvas.drawLine(150, 100, 210, 100, ink);
        canvas.drawLine(150, 300, 210, 300, ink);
        canvas.drawLine(210, 100, 210, 300, ink);
        canvas.drawLine(210, 200, 270, 200, ink);
        return png(bitmap);
    }

    static PixelTraceView trace(Activity activity) {
        // Relies on the PixelTraceView being the first child of the activity's container frame.
        return (PixelTraceView) ((FrameLayout) activity.findViewById(R.id.container)).getChildAt(0);
    }

    /**
     * Maps a point in picture pixels to view pixels through the view's image matrix. For example,
     * a matrix that scales by 2 and shifts by (10, 0) turns (270, 200) into (550, 400).
     */
    static float[] onScreen(ImageView view, float x, float y) {
        float[] at = {x, y};
        view.getImageMatrix().mapPoints(at);
        return at;
    }

    /**
     * Sends a down event, four moves that each cover a quarter of the offset at 10 ms steps, and
     * an up event at the full offset. With dx 50 the moves land at 12.5, 25, 37.5 and 50. The main
     * looper is then idled so that anything posted during the gesture runs.
     */
    static void drag(View view, float[] from, float dx, float dy) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from[0], from[1], 0));
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 10, MotionEvent.ACTION_MOVE,
                    from[0] + dx * step / 4, from[1] + dy * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, from[0] + dx, from[1] + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The generator, opened from the list's menu, with the picture chosen in the chooser and the guide closed. */
    static GeneratorActivity openWith(File picture) {
        // Setup alone already opens the picture chooser for a result, as the first test checks.
        GeneratorActivity activity = Robolectric.buildActivity(GeneratorActivity.class).setup().get();
        // Taking the next started activity also consumes that request, so it cannot be answered
        // twice.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Idling lets the posted picture load finish and brings up the guide dialog.
        shadowOf(Looper.getMainLooper()).idle();
        // The guide is closed here so that the next latestDialog call in a test returns a dialog
        // that the test itself opened.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        return activity;
    }

    static void analyze(GeneratorActivity activity) throws InterruptedException {
        PixelTraceView view = trace(activity);
        // The analyze item starts the trace off the main thread, so the view has no result yet
        // when this returns.
        shadowOf(activity).clickMenuItem(R.id.action_analyze);
        awaitTrace(view);
    }

    /** Runs the main looper until the trace thread's end message has been handled. */
    static void awaitTrace(PixelTraceView view) throws InterruptedException {
        // buffer stays non-null while the trace runs. The loop waits at most 6000 times 10 ms, 60
        // seconds, and returns quietly on timeout, leaving the caller's asserts to fail.
        for (int i = 0; i < 6000 && view.buffer != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static GeneratorActivity traced() throws Exception {
        GeneratorActivity activity = openWith(drawnBracket());
        PixelTraceView view = trace(activity);
        // Taps where the final line ends, in screen coordinates, to place the pointer there.
        TournamentActivityTest.tap(view, onScreen(view, 270, 200)[0], onScreen(view, 270, 200)[1]);
        // The pointer is kept in picture pixels, so it should read close to 270 within one pixel.
        assertEquals(270, view.pointerPosition.x, 1);
        analyze(activity);
        return activity;
    }

    static String message(AlertDialog dialog) {
        // An AlertDialog shows its message text in the framework's android.R.id.message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void picturesComeFromTheChooserASharedStreamOrTheCamera() throws IOException {
        // A wide picture, 3400 by 1000, that is expected to be shown at half size.
        Bitmap wide = Bitmap.createBitmap(3400, 1000, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.GRAY);
        File large = png(wide);

        GeneratorActivity activity = Robolectric.buildActivity(GeneratorActivity.class).setup().get();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The chooser wraps a GET_CONTENT intent and offers camera capture as its first extra
        // choice.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_GET_CONTENT,
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                ((Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0]).getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(large)));
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap shown = ((BitmapDrawable) trace(activity).getDrawable()).getBitmap();
        assertEquals(1700, shown.getWidth()); // sampled down by 2
        assertTrue(activity.downsampled);
        // Loading a picture brings up the guide dialog, recognised by its guide link.
        assertNotNull(latestDialog().findViewById(R.id.generatorguide_guide_link));

        // a camera thumbnail
        Bitmap thumbnail = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        activity.pickImage();
        // A camera result carries its bitmap in the "data" extra; that same instance is shown
        // without a copy.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertSame(thumbnail, ((BitmapDrawable) trace(activity).getDrawable()).getBitmap());

        // cancelled with a picture shown: it stays
        activity.pickImage();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        // A cancelled pick leaves the screen open because a picture is already shown.
        assertFalse(activity.isFinishing());

        // cancelled with none: the screen closes
        activity = Robolectric.buildActivity(GeneratorActivity.class).setup().get();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());

        // shared to the app: no chooser
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(drawnBracket()));
        // The manifest routes a shared image to GeneratorActivity.
        assertEquals(GeneratorActivity.class.getName(), app.getPackageManager()
                .resolveActivity(send.setPackage(app.getPackageName()), 0).activityInfo.name);
        activity = Robolectric.buildActivity(GeneratorActivity.class, send).setup().get();
        // null means no activity was started for a result, so the chooser was skipped.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Height 400 is the drawn bracket at full size, so the shared stream was loaded directly.
        assertEquals(400, ((BitmapDrawable) trace(activity).getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void thePictureRotatesAndPansAndHelpShowsTheGuide() throws IOException {
        GeneratorActivity activity = openWith(drawnBracket());
        PixelTraceView view = trace(activity);
        // rotated left, the picture's top edge runs up the screen; rotated back, across again
        shadowOf(activity).clickMenuItem(R.id.action_rotate_left);
        // Screen positions of the picture's two top corners, (0, 0) and (299, 0).
        float[] left = onScreen(view, 0, 0), right = onScreen(view, 299, 0);
        assertEquals(left[0], right[0], 1);
        assertTrue(right[1] < left[1]);
        shadowOf(activity).clickMenuItem(R.id.action_rotate_right);
        left = onScreen(view, 0, 0);
        right = onScreen(view, 299, 0);
        assertEquals(left[1], right[1], 1);
        assertTrue(right[0] > left[0]);

        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertNotNull(latestDialog().findViewById(R.id.generatorguide_guide_link));

        // the pointer, once placed, follows a drag
        TournamentActivityTest.tap(view, 100, 100);
        assertTrue(view.pointerPlaced);
        float placedX = view.pointerPosition.x;
        drag(view, new float[] {100, 100}, 50, 0);
        // mapRadius(1) is the on-screen length of one picture pixel. At a scale of 2.5, the
        // 50-pixel screen drag moves the pointer by 20 picture pixels.
        assertEquals(placedX + 50 / view.getImageMatrix().mapRadius(1), view.pointerPosition.x, 1);
        // a drag that the parent cancels ends there: a later drag elsewhere leaves the pointer
        float[] at = onScreen(view, view.pointerPosition.x, view.pointerPosition.y);
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0], at[1], 0));
        // A cancel ends the gesture that the down event started.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_CANCEL, at[0], at[1], 0));
        placedX = view.pointerPosition.x;
        // Starts 200 screen pixels away on each axis, away from the pointer, so this drag must not
        // move it.
        drag(view, new float[] {at[0] + 200, at[1] + 200}, 50, 0);
        assertEquals(placedX, view.pointerPosition.x, 0);
    }

    @Test
    public void analyzeFindsJunctionsTeamEndsAndBoxes() throws Exception {
        GeneratorActivity activity = traced();
        PixelTraceView view = trace(activity);
        // The three junctions and four ends worked out in drawnBracket.
        assertEquals(3, view.redPoints.size());
        assertEquals(4, view.bluePoints.size());
        assertEquals(4, view.boundaryRects.size());
        // each box holds its team's name box, left of the team's end
        for (int i = 0; i < 4; i++) {
            // (50, y) is the centre of each team's name box, so each boundary box must contain it.
            assertTrue(view.boundaryRects.get(i).contains(50, new int[] {60, 140, 260, 340}[i]));
        }
        // The progress dialog has been cleared once the trace has finished.
        assertNull(view.dialog);

        // drawn: red junctions, blue team ends
        Bitmap screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        float[] junction = onScreen(view, view.redPoints.get(2).x, view.redPoints.get(2).y);
        float[] end = onScreen(view, view.bluePoints.get(0).x, view.bluePoints.get(0).y);
        assertEquals(Color.RED, screen.getPixel((int) junction[0], (int) junction[1]));
        assertEquals(Color.BLUE, screen.getPixel((int) end[0], (int) end[1]));
    }

    @Test
    public void afterATraceATapOnTheWinnersEndPlacesThePointerAgain() throws Exception {
        GeneratorActivity activity = traced();
        PixelTraceView view = trace(activity);
        // The trace hides the pointer, which keeps its last position.
        assertFalse(view.pointerPlaced); // hidden where it stood
        TournamentActivityTest.tap(view, onScreen(view, 270, 200)[0], onScreen(view, 270, 200)[1]);
        assertTrue(view.pointerPlaced);
        analyze(activity);
        assertEquals(3, view.redPoints.size());
        assertEquals(4, view.bluePoints.size());
    }

    @Test
    public void withoutAPointerOrAJunctionAnalyzeAsksForTheBasePoint() throws Exception {
        GeneratorActivity activity = openWith(drawnBracket());
        PixelTraceView view = trace(activity);
        analyze(activity);
        // The alert text and the guide text are joined by one newline.
        String expected = app.getString(R.string.alertmsg_setbasepoint) + "\n"
                + app.getString(R.string.guidemsg_setbasepoint);
        assertEquals(expected, message(latestDialog()));
        // links stays null when no trace result was produced.
        assertNull(view.links);

        // a pointer far from every line reaches no junction
        TournamentActivityTest.tap(view, onScreen(view, 250, 60)[0], onScreen(view, 250, 60)[1]);
        analyze(activity);
        assertEquals(expected, message(latestDialog()));
        assertNull(view.links);

        // a failed run doesn't fail the next one
        TournamentActivityTest.tap(view, onScreen(view, 270, 200)[0], onScreen(view, 270, 200)[1]);
        analyze(activity);
        assertEquals(3, view.redPoints.size());
    }

    @Test
    public void cancelStopsTheAnalysis() throws Exception {
        // A large blank picture, so the run should still be going when the cancel button is
        // clicked.
        Bitmap big = Bitmap.createBitmap(1600, 1600, Bitmap.Config.ARGB_8888);
        big.eraseColor(Color.WHITE);
        GeneratorActivity activity = openWith(png(big));
        PixelTraceView view = trace(activity);
        TournamentActivityTest.tap(view, 100, 100);
        shadowOf(activity).clickMenuItem(R.id.action_analyze);
        // view.dialog holds the progress dialog only while a run is in progress.
        AlertDialog progress = view.dialog;
        assertTrue(progress.isShowing());
        click(progress, DialogInterface.BUTTON_NEGATIVE);
        // The click sets the flag at once, while the worker thread is still running.
        assertTrue(view.cancelled);
        // Waits for the thread to see the flag and end before the result is checked.
        awaitTrace(view);
        assertNull(view.links);
        assertFalse(progress.isShowing());
    }

    @Test
    public void saveWritesTheTracedTournamentWithItsTitle() throws Exception {
        GeneratorActivity activity = traced();
        // Copied so that later changes to the view's matrix don't alter the reference values.
        Matrix placed = new Matrix(trace(activity).getImageMatrix());
        shadowOf(activity).clickMenuItem(R.id.action_tournament_title);
        AlertDialog dialog = latestDialog();
        field(dialog).setText("Drawn cup");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Drawn cup", trace(activity).getTitle());

        // Back is consumed and brings up a confirm-close dialog instead of closing the screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        dialog = latestDialog();
        assertEquals(app.getString(R.string.alertmsg_closegenerator), message(dialog));
        // Confirming saves the tournament and finishes the screen.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertEquals(placed, trace(activity).getImageMatrix()); // cropping the teams leaves the picture in place

        String xml = read(app, "tour0.xml");
        // Splitting on a tag yields one more piece than the number of tags it finds. Four teams
        // need three matches.
        assertEquals(3, xml.split("<match").length - 1);
        assertEquals(4, xml.split("<team image=").length - 1);
        for (int i = 1; i <= 4; i++) {
            // Each of the four team pictures is cut from the drawing and written as img1 to img4.
            assertTrue(new File(app.getFilesDir(), "tour0.files/img" + i + ".jpg").exists());
        }

        // it shows in the list and opens in the bracket
        shadowOf(app).grantPermissions(MainActivityTest.STORAGE);
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Drawn cup", MainActivityTest.titleAt(list.findViewById(R.id.tournamentlist), 0));
        BracketView root = TournamentActivityTest.root(TournamentActivityTest.open(TournamentActivity.class).get());
        assertEquals(3, root.getMatchNumber());
        // The first match's first child is a team image view that has a picture loaded.
        assertNotNull(((TeamImageView) root.findNodeByMatchNumber(1).getChildAt(0)).getDrawable());
    }

    @Test
    public void discardWritesNothingAndWithoutATraceDoneJustCloses() throws Exception {
        GeneratorActivity activity = traced();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        // The negative button discards the trace.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(trace(activity).links);
        // Nothing at all was written to the files folder.
        assertEquals(0, app.getFilesDir().list().length);

        activity = openWith(drawnBracket());
        AlertDialog guide = latestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_done);
        assertTrue(activity.isFinishing());
        // No new dialog appeared, so with no trace done simply finished the screen.
        assertSame(guide, latestDialog());
    }

    @Test
    public void cropReturnsTheStraightenedPicture() throws Exception {
        GeneratorActivity generator = openWith(drawnBracket());
        PixelTraceView view = trace(generator);
        Matrix placed = new Matrix(view.getImageMatrix());
        shadowOf(generator).clickMenuItem(R.id.action_crop);
        Intent cropIntent = shadowOf(generator).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), cropIntent.getComponent().getClassName());

        ActivityController<CropActivity> controller = Robolectric.buildActivity(CropActivity.class, cropIntent).setup();
        // Recreating the activity stands for a screen turn; the picture must come back with the
        // same placement.
        controller.recreate(); // the screen turned: the picture comes back
        CropActivity crop = controller.get();
        PerspectiveCropView cropView =
                (PerspectiveCropView) ((FrameLayout) crop.findViewById(R.id.container)).getChildAt(0);
        assertEquals(placed, cropView.getImageMatrix());
        // Eight handles. The asserts below use index 0 and 1 for the two top corners and index 3
        // for the corner at (0, 399).
        assertEquals(8, cropView.points.size());

        // the top edge's handle pulls the top down by 100 picture pixels; corners stay in order
        float scale = cropView.getImageMatrix().mapRadius(1);
        // (150, 0) is the middle of the top edge, and 100 picture pixels are dragged as 100 times
        // scale screen pixels. Both top corners move down to y 100.
        drag(cropView, onScreen(cropView, 150, 0), 0, 100 * scale);
        assertEquals(100, cropView.points.get(0).y, 1);
        assertEquals(100, cropView.points.get(1).y, 1);
        // a corner can't cross the opposite side
        drag(cropView, onScreen(cropView, 0, 399), 0, -1200 * scale);
        assertEquals(399, cropView.points.get(3).y, 1);

        shadowOf(crop).clickMenuItem(R.id.action_rotate_right);
        // Rotating changes the matrix, which shows the crop screen has its own rotation.
        assertNotEquals(placed, cropView.getImageMatrix());
        shadowOf(crop).clickMenuItem(R.id.action_crop);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        assertTrue(crop.isFinishing());

        // Hands the crop screen's result back to the generator as if it had returned.
        shadowOf(generator).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        Bitmap cropped = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Consistent with corners spanning x 0 to 299 and y 100 to 399: 299 by 299.
        assertEquals(299, cropped.getWidth());
        assertEquals(299, cropped.getHeight());
        assertTrue(Color.red(cropped.getPixel(210, 50)) < 128); // the line at x 210 from y 100 down
        assertEquals(Color.WHITE, cropped.getPixel(100, 50));
    }
}
