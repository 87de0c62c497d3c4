/*
 * Shows a popup menu on a long-pressed tournament entry to open it, open its match order, or
 * delete it. The open choices also set activity.openMode, which TournamentItemClickListener reads
 * on later taps. Deleting asks for confirmation first. It then removes the saved file and its
 * companion directory and reloads the list.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.gr.java_conf.jiraiya.tournament.MainActivity;
import jp.gr.java_conf.jiraiya.tournament.R;

public class TournamentItemLongClickListener implements AdapterView.OnItemLongClickListener {

    public final MainActivity activity;
    public final ArrayList tournamentList;

    public TournamentItemLongClickListener(MainActivity act, ArrayList list) {
        activity = act;
        tournamentList = list;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        @SuppressWarnings("unchecked")
        HashMap<String,String> item = (HashMap<String,String>)tournamentList.get(position);
        // Final so the menu and dialog callbacks created below can capture it.
        final String filename = item.get("filename");
        // ポップアップメニュー
        PopupMenu popup = new PopupMenu(activity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.popup_tournament, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean clicked = true;
                switch (item.getItemId()) {
                    case R.id.open_tournament:
                        // トーナメントを開く
                        activity.openMode = 0; // 開くモード
                        activity.openTournament(filename);
                        break;
                    case R.id.open_matchlist:
                        // トーナメントの試合順を開く
                        activity.openMode = 1; // 開くモード
                        activity.openMatchOrders(filename);
                        break;
                    case R.id.delete_tournament:
                        // トーナメントを削除
                        {
                            AlertDialog.Builder coinfirmBuilder = new AlertDialog.Builder(activity);
                            coinfirmBuilder.setMessage(activity.getString(R.string.alertmsg_deleteconfirm));
                            // A null listener on Cancel just dismisses the dialog.
                            coinfirmBuilder.setNegativeButton(R.string.cancel, null);
                            coinfirmBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    // ファイルを削除
                                    TournamentStorage storage = new TournamentStorage(
                                            activity.getApplicationContext());
                                    // Context.deleteFile removes the file from the app's private
                                    // files directory.
                                    storage.context.deleteFile(filename);
                                    // 付属ファイルのディレクトリを削除
                                    String filesDir = storage.context.getFilesDir().getAbsolutePath() + "/"
                                            + storage.stripExtension(filename) + ".files";
                                    storage.deleteRecursively(new File(filesDir));
                                    storage.context = null;
                                    // トーナメント一覧を表示
                                    activity.loadTournaments();
                                }
                            });
                            coinfirmBuilder.create().show();
                        }
                        break;
                    default:
                        // Unhandled menu ids report false so the click is not treated as consumed.
                        clicked = false;
                }
                return clicked;
            }
        });
        popup.show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

}
