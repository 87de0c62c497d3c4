/*
 * Dialog handler for the match order list. It first clears the result of each numbered match in
 * the bracket held by activity.bracketRoot. It then rebuilds each list item in
 * activity.contentLayout from the matching bracket node.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import jp.gr.java_conf.jiraiya.tournament.MatchOrderListActivity;
import jp.gr.java_conf.jiraiya.tournament.R;

public class RebuildMatchOrderListener implements DialogInterface.OnClickListener {

    public final MatchOrderListActivity activity;

    public RebuildMatchOrderListener(MatchOrderListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 設定を削除してレイアウトを再作成する
        View first = activity.bracketRoot.getChildAt(0);
        if (first != null && first.getClass() == BracketView.class) {
            BracketView root = (BracketView)first;
            int matchNumber = 1;
            // Numbers are looked up from 1 upward, stopping at the first missing one, so only a
            // gap-free numbering reaches every match. Clearing goes through setWinner so the views
            // redraw.
            while (true) {
                BracketView bv = root.findNodeByMatchNumber(matchNumber);
                if (bv == null || bv.getClass() != BracketView.class) {
                    break;
                }
                bv.setWinner(-1);
                matchNumber ++;
            }
            // レイアウトを作成
            root = (BracketView)activity.bracketRoot.getChildAt(0);
            if (root != null && root.getClass() == BracketView.class) {
                int matchNumber2 = 1;
                while (true) {
                    BracketView bracket = root.findNodeByMatchNumber(matchNumber2);
                    if (bracket == null || bracket.getClass() != BracketView.class) {
                        break;
                    }
                    // The item for match n is at index n - 1 of contentLayout, so the list has to
                    // be in match order.
                    BracketView item = (BracketView)activity.contentLayout.getChildAt(matchNumber2 - 1); //対応アイテム
                    for (int i = 0; i < bracket.getChildCount(); i ++) {
                        View view = bracket.getChildAt(i);
                        if (view != null) {
                            if (view.getClass() == BracketView.class) {
                                // A nested bracket is replaced by its winning team view. If that
                                // match is still undecided the BracketView itself comes back and
                                // is shown as text built from format_winnerof and its match
                                // number.
                                view = ((BracketView)view).getWinnerView();
                            }
                            if (view.getClass() == BracketView.class) {
                                // 勝者が未確定の場合は試合番号の勝者として表示する
                                String format = activity.getString(R.string.format_winnerof);
                                String matchText = String.format(format, ((BracketView)view).getMatchNumber());
                                TextView winnername = new TextView(activity);
                                winnername.setText(matchText);
                                view = winnername;
                            }
                            // Slot i of the item is replaced by a copy from activity.copyView,
                            // keeping the item's child order equal to the bracket's.
                            item.removeViewAt(i);
                            item.addView(activity.copyView(view), i); // 子Viewをコピー
                        }
                    }
                    // Copies the match result, which is -1 for each match cleared above.
                    item.setWinner(bracket.getWinner()); // 試合結果
                    matchNumber2 ++;
                }
            }
        }
    }
}
