package app.tournament.ui;

import android.content.DialogInterface;

import jp.gr.java_conf.jiraiya.tournament.R;

/**
 * ダイアログ表示時のリスナークラス
 * トーナメントを保存して画面を閉じる
 */
public class CreateTournamentListener implements DialogInterface.OnClickListener{
    public final PixelTraceView tournament;
    public final a.b.k.h activity;

    public CreateTournamentListener(PixelTraceView tournament, a.b.k.h activity){
        this.tournament = tournament;
        this.activity = activity;
    }


    @Override
    public void onClick(DialogInterface di, int whichButton){
        // With no links nothing is written, but the trace is still cleared and the activity still
        // finished below.
        if(tournament.links != null){
            TournamentStore store = new TournamentStore(activity.getApplicationContext());
            // A new id is taken on each confirm, so every save creates a separate tournament
            // record.
            tournament.tournamentId = store.nextTournamentId();
            String name = tournament.tournamentName;
            // 名前が未入力なら既定の名前を使う
            if(name == null || name.length() == 0){
                tournament.tournamentName = activity.getString(R.string.format_tournamentname);
            }
            // Runs after the default is applied, so the stored name is never null or empty.
            store.saveTournamentName(tournament.tournamentId, tournament.tournamentName);
            int index = 0;
            tournament.savedCount = 0;
            // Only the first link whose type is -2 goes to saveLink; the break skips any later
            // ones.
            for(; index < tournament.links.size(); index++){
                if(tournament.links.get(index).type == -2){
                    tournament.saveLink(store, index);
                    break;
                }
            }
            store.close();
            store.database = null;
        }
        // Runs whether or not anything was stored.
        tournament.clearTrace();
        activity.finish();
    }
}
