/*
 * Builds a tournament bracket as nested BracketView layouts and saves a built layout through
 * TournamentStorage. addBracketLevel recurses down the tree height, creating one BracketView per
 * match with two children. At the bottom level it calls addTeamView, which labels each team from
 * the shared static teamCounter. The counter is only incremented here, so team numbering continues
 * from whatever value it already holds.
 */
package app.tournament.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gr.java_conf.jiraiya.tournament.R;

public class BracketBuilder {

    /**
     * 1回戦の選手数
     */
    public static int teamCounter = 0;

    /**
     * トーナメント表を保存する（ファイル名がnullの場合は新しいファイル名）
     */
    public static void saveLayout(LinearLayout rootLayout, String filename, String title) {
        // 保存
        if (rootLayout != null && rootLayout.getChildCount() > 0) {
            TournamentStorage storage = new TournamentStorage(rootLayout.getContext());
            // With no filename given, the storage picks the next file name, so this save goes to a
            // new file.
            if (filename == null) {
                filename = storage.nextXmlFileName();
            }
            storage.saveTournament(filename, title, rootLayout);
            storage.context = null;
        }
    }

    /**
     * トーナメント表LinearLayout
     */
    public static View addBracketLevel(View parent, int treeHeight, int index, Object subBracket) {
        LinearLayout linearLayout = new BracketView(parent.getContext());
        // ブラケットを階層ごとに作成
        ((LinearLayout)parent).addView(linearLayout, index);
        // A supplied sub-bracket takes slot 0 in place of a freshly built upper half, while slot 1
        // is always built new; with a null subBracket, treeHeight 3 yields 2^3 = 8 team views.
        if (subBracket != null) {
            linearLayout.addView((View)subBracket, 0);
        } else {
            if (treeHeight > 1) {
                // 1ブラケットレベルごとに再帰で作る
                addBracketLevel(linearLayout, treeHeight - 1, 0, null);
            } else {
                addTeamView(linearLayout, 0); // チーム
            }
        }
        if (treeHeight > 1) {
            addBracketLevel(linearLayout, treeHeight - 1, 1, null); //再帰
        } else {
            addTeamView(linearLayout, 1); // チーム
        }
        return linearLayout;
    }

    /**
     * チームビュー
     */
    public static void addTeamView(View layout, int index) {
        TextView txt = new TextView(layout.getContext());
        ((LinearLayout)layout).addView(txt, index);
        // The counter is incremented before formatting, so the first label after a reset to 0
        // shows 1.
        teamCounter++;
        txt.setText(String.format(layout.getContext().getString(R.string.format_teamname), teamCounter));
    }
}
