/*
 * Shows the number of teams for the picked bracket size in a hint text, using the value as a power
 * of two, e.g. 4 gives 16, formatted with dialoghint_teamnum. It works like
 * TeamCountPickerListener but is bound to TournamentActivity.
 */
package app.tournament.ui;

import android.widget.NumberPicker;
import android.widget.TextView;

import jp.gr.java_conf.jiraiya.tournament.R;
import jp.gr.java_conf.jiraiya.tournament.TournamentActivity;

public class TournamentTeamCountListener implements NumberPicker.OnValueChangeListener {

    public final TournamentActivity activity;
    public final TextView countView;

    public TournamentTeamCountListener(TournamentActivity act, TextView cv) {
        activity = act;
        countView = cv;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
        int teamCount = (int)Math.pow(2, newValue);
        countView.setText(String.format(activity.getString(R.string.dialoghint_teamnum), teamCount));
    }

}
