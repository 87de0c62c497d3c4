/*
 * Applies the text typed in a rename dialog to a team entry when a dialog button is pressed. A
 * plain TextView is renamed in place. Any other view is swapped for a new TextView at the same
 * child index of its BracketView parent, and a TeamImageView first releases its image.
 */
package app.tournament.ui;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.gr.java_conf.jiraiya.tournament.TournamentActivity;

public class RenameDialogListener implements DialogInterface.OnClickListener {
	public final EditText textField;
	public final View view;
	public final TournamentActivity activity;

	public RenameDialogListener(TournamentActivity activity, View view, EditText textField) {
		this.activity = activity;
		this.view = view;
		this.textField = textField;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The class must match exactly, so any TextView subclass takes the replacement path below.
		if (view.getClass() == TextView.class) {
			TextView teamName = (TextView)view;
			teamName.setText(textField.getText().toString());
		} else {
			// replace the image entry with a text entry at the same position
			BracketView parent = (BracketView)view.getParent();
			int index = parent.indexOfChild(view);
			if (view.getClass() == TeamImageView.class) {
				TeamImageView image = (TeamImageView)view;
				image.releaseImage();
			}
			// The index is read before removal, so the new entry goes back into the slot the old
			// one held.
			parent.removeViewAt(index);
			TextView teamName = new TextView(parent.getContext());
			parent.addView(teamName, index);
			TournamentActivity.refreshView(activity, teamName);
			teamName.setText(textField.getText().toString());
		}
	}

}
