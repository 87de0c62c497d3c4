/*
 * Updates a hint text while the team count picker moves; the picked value is an exponent, e.g. 3
 * shows 2^3 = 8 teams, formatted with dialoghint_teamnum.
 */
package app.tournament.ui;

import android.widget.NumberPicker;
import android.widget.TextView;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;
import jp.gr.java_conf.jiraiya.tournament.R;

public class TeamCountPickerListener implements NumberPicker.OnValueChangeListener {

    public final MainActivity activity;
    public final TextView countView;

    public TeamCountPickerListener(MainActivity act, TextView cv) {
        activity = act;
        countView = cv;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        int teamCount = (int)Math.pow(2, newValue);
        countView.setText(String.format(activity.getString(R.string.dialoghint_teamnum), teamCount));
    }

}
