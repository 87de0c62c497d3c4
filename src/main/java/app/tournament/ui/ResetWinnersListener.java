/*
 * Dialog handler that clears the match results in the first bracket of the activity's content
 * layout.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.LinearLayout;

import jp.gr.java_conf.jiraiya.tournament.R;
import jp.gr.java_conf.jiraiya.tournament.TournamentActivity;

public class ResetWinnersListener implements DialogInterface.OnClickListener {

    public final TournamentActivity activity;

    public ResetWinnersListener(TournamentActivity act) {
        activity = act;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 勝者クリア
        LinearLayout contentLayout = (LinearLayout)activity.findViewById(R.id.content);
        View first = contentLayout.getChildAt(0);
        if (first != null && first.getClass() == BracketView.class) {
            BracketView root = (BracketView)first;
            // Matches are looked up by number from 1 upward and the loop stops at the first
            // missing number, so only gap-free numbering reaches every match; each setWinner(-1)
            // redraws the node and its parent.
            int matchNumber = 1;
            while (true) {
                BracketView bv = root.findNodeByMatchNumber(matchNumber);
                if (bv == null || bv.getClass() != BracketView.class) {
                    break;
                }
                bv.setWinner(-1);
                matchNumber ++;
            }
        }
    }

}
