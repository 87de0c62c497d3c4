/*
 * Dialog button handler that sets the trace view's title to the text in the given EditText. The
 * text is read only when the button is pressed, and the button index is ignored.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import jp.gr.java_conf.jiraiya.tournament.GeneratorActivity;

/**
 * ダイアログ表示時のリスナークラス
 */
public class TitleDialogListener implements DialogInterface.OnClickListener{
    public final PixelTraceView tournament;
    public final EditText nameInput;

    // 文字入力にダイアログを使用する場合のリスナー
    public TitleDialogListener(GeneratorActivity activity, PixelTraceView tournament, EditText nameInput){
        this.tournament = tournament;
        this.nameInput = nameInput;
    }


    @Override
    public void onClick(DialogInterface di, int whichButton){
        // 入力された文字列をタイトルに設定
        tournament.setTitle(nameInput.getText().toString());
    }
}
