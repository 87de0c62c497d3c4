/*
 * Handles the choices of a popup menu opened on one bracket entry. Most item ids pass the stored
 * activity and view to a static TournamentActivity helper. The image item instead starts the
 * system picker for any image type. A handled item returns true.
 */
package app.tournament.ui;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import jp.gr.java_conf.jiraiya.tournament.R;
import jp.gr.java_conf.jiraiya.tournament.TournamentActivity;

public class MenuClickListener implements PopupMenu.OnMenuItemClickListener {
	public final TournamentActivity activity;
	public final View view;

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_match:
			TournamentActivity.showAddMatchDialog(activity, view);
			return true;
		case R.id.add_team:
			TournamentActivity.addTeam(activity, view);
			return true;
		case R.id.set_teamname:
			TournamentActivity.showTeamNameDialog(activity, view);
			return true;
		case R.id.set_image: {
			// remember the target view until the picked image comes back
			activity.pendingView = view;
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			activity.startActivityForResult(intent, 0);
			return true;
		}
		case R.id.delete_team:
			TournamentActivity.deleteTeam(activity, view);
			return true;
		}
		// Ids that no case matches return false, so the click is reported as not consumed.
		return false;
	}

	public MenuClickListener(TournamentActivity activity, View view) {
		this.activity = activity;
		this.view = view;
	}
}
