/*
 * Sets the aborted flag on the trace view's buffer and the view's own cancelled flag when a dialog
 * button is pressed; it neither dismisses the dialog nor closes the screen.
 */
package app.tournament.ui;

import android.content.DialogInterface;

/**
 * ダイアログ表示時のリスナークラス
 * 画像処理の中断を指示する
 */
public class EnableFlagsListener implements DialogInterface.OnClickListener{
    public final PixelTraceView tournament;

    public EnableFlagsListener(PixelTraceView tournament){
        this.tournament = tournament;
    }


    @Override
    public void onClick(DialogInterface di, int whichButton){
        tournament.buffer.aborted = true;    // 画像処理を打ち切る
        tournament.cancelled = true;
    }
}
