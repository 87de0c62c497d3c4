package app.tournament.ui;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;

public class RequestPermissionListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public RequestPermissionListener(MainActivity act) {
        activity = act;
    }

    /**
     * Reads requiredPermissions and permissionRequestCode from the activity when clicked, not when
     * this listener is built.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(activity, activity.requiredPermissions, activity.permissionRequestCode);
    }

}
