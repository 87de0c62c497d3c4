/*
 * Opens a saved tournament when its list entry is tapped. It reads the filename from the entry at
 * the tapped position and, depending on activity.openMode, opens either the bracket (0) or its
 * match order (1). Any other mode does nothing.
 */
package app.tournament.ui;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;

public class TournamentItemClickListener implements AdapterView.OnItemClickListener {

    public final MainActivity activity;
    public final ArrayList tournamentList;

    public TournamentItemClickListener(MainActivity act, ArrayList list) {
        activity = act;
        tournamentList = list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        HashMap<String,String> item = (HashMap<String,String>)tournamentList.get(position);
        String filename = item.get("filename");
        if (activity.openMode == 0) {
            activity.openTournament(filename); // トーナメントを開く
        } else if (activity.openMode == 1){
            activity.openMatchOrders(filename); // トーナメントの試合順を開く
        }
    }

}
