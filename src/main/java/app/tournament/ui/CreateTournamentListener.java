package app.tournament.ui;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import jp.gr.java_conf.jiraiya.tournament.R;

/**
 * ダイアログ表示時のリスナークラス
 * トーナメントを保存して画面を閉じる
 */
public class CreateTournamentListener implements DialogInterface.OnClickListener{
    public final PixelTraceView tournament;
    public final AppCompatActivity activity;

    public CreateTournamentListener(PixelTraceView tournament, AppCompatActivity activity){
        this.tournament = tournament;
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface di, int whichButton){
        // With no links nothing is written, but the trace is still cleared and the activity still
        // finished below.
        if(tournament.links != null){
            TournamentStorage store = new TournamentStorage(activity.getApplicationContext());
            // A new file name is taken on each confirm, so every save creates a separate tournament
            // file.
            tournament.outputFileName = store.nextXmlFileName();
            String name = tournament.title;
            // 名前が未入力なら既定の名前を使う
            if(name == null || name.length() == 0){
                tournament.title = activity.getString(R.string.format_tournamentname);
            }
            // Runs after the default is applied, so the stored name is never null or empty.
            store.beginDocument(tournament.outputFileName, tournament.title);
            int index = 0;
            tournament.fileCounter = 0;
            // Only the first link whose state is -2 goes to saveLinkSegments; the break skips any
            // later ones.
            for(; index < tournament.links.size(); index++){
                if(tournament.links.get(index).state == -2){
                    tournament.saveLinkSegments(store, index);
                    break;
                }
            }
            store.closeWriter();
            store.context = null;
        }
        // Runs whether or not anything was stored.
        tournament.clearTrace();
        activity.finish();
    }
}
