/*
 * Dialog confirm handler that creates a tournament by passing the picker's current value to
 * MainActivity.createTournament, using the activity and picker given at construction.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.widget.NumberPicker;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;

public class PickerConfirmListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final NumberPicker picker;

    public PickerConfirmListener(MainActivity act, NumberPicker p) {
        activity = act;
        picker = p;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // トーナメント作成
        MainActivity.createTournament(activity, picker.getValue());
    }

}
