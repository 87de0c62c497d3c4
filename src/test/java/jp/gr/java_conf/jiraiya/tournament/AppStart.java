package jp.gr.java_conf.jiraiya.tournament;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app in its host, Robolectric: the application and the launcher activity come from the
 * manifest, the storage permission is granted when the app asks for it, as a user would, and the
 * titles that the tournament list shows are printed. -Dfiles=FOLDER stands in for the app's files
 * folder: its files are copied there first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String files = System.getProperty("files");
        if (files != null) {
            for (File file : new File(files).listFiles()) {
                Files.copy(file.toPath(), new File(app.getFilesDir(), file.getName()).toPath());
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();

        String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
        shadowOf(app).grantPermissions(permission);
        controller.get().onRequestPermissionsResult(
                shadowOf(controller.get()).getLastRequestedPermission().requestCode,
                new String[] {permission}, new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = controller.get().findViewById(R.id.tournamentlist);
        System.out.println(app.getClass().getSimpleName() + " / " + controller.get().getClass().getSimpleName()
                + ": " + list.getAdapter().getCount() + " tournament(s)");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.tournamenttitle);
            System.out.println(title.getText());
        }
    }
}
