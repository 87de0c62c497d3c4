/*
 * Dialog button listener that does nothing on click; the activity passed to it is not kept.
 */
package app.tournament.ui;

import android.content.DialogInterface;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;

public class NoOpClickListener implements DialogInterface.OnClickListener {

    public NoOpClickListener(MainActivity act) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

}
