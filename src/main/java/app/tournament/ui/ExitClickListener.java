/*
 * Dialog button handler that clears the current trace and finishes the activity without saving
 * anything. The button index is ignored, so every button wired to it has the same effect.
 */
package app.tournament.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/**
 * ダイアログ表示時のリスナークラス
 * 保存せずに画面を閉じる
 */
public class ExitClickListener implements DialogInterface.OnClickListener{
    public final PixelTraceView tournament;
    public final AppCompatActivity activity;

    public ExitClickListener(PixelTraceView tournament, AppCompatActivity activity){
        this.tournament = tournament;
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface di, int whichButton){
        tournament.clearTrace();
        activity.finish();
    }
}
