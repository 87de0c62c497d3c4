/*
 * Dialog handler that rebuilds a bracket around an existing one. It removes bracketView from its
 * parent and calls BracketBuilder.addBracketLevel at the same index with the picked size, placing
 * the old bracket in the new one's upper slot. It then refreshes the activity.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import jp.gr.java_conf.jiraiya.tournament.TournamentActivity;

public class ReplaceBracketListener implements DialogInterface.OnClickListener {

    public final TournamentActivity activity;
    public final View bracketView;
    public final NumberPicker sizePicker;

    public ReplaceBracketListener(TournamentActivity activity, View bracketView,
                                  NumberPicker sizePicker) {
        this.activity = activity;
        this.bracketView = bracketView;
        this.sizePicker = sizePicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 配置し直しの場合、いったん現ブラケットを削除し、元の位置に指定した段数で再作成する
        ViewParent parent = bracketView.getParent();
        LinearLayout parentLayout = (LinearLayout)parent;
        // The index is read before removal so the new bracket returns to the same position.
        int index = parentLayout.indexOfChild(bracketView);
        parentLayout.removeView(bracketView);
        // トーナメント表LinearLayoutにブラケットを追加
        int treeHeight = sizePicker.getValue() + 1;
        View tournament = BracketBuilder.addBracketLevel((View)parent, treeHeight, index, bracketView);
        TournamentActivity.refreshView(activity, tournament);
        activity.refreshLayout();
    }

}
