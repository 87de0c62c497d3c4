package app.tournament.ui;

import android.content.DialogInterface;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;

public class ConfirmSaveListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;

    public ConfirmSaveListener(MainActivity act) {
        activity = act;
    }

    /**
     * Reads fileName and released from the activity when clicked, not when this listener is built.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        a.e.d.a_2.i(activity, activity.fileName, activity.released);
    }

}
