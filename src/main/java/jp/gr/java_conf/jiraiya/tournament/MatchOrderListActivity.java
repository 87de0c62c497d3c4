/*
 * Shows a tournament bracket loaded from a file as a flat list of numbered matches, and lets the
 * user pick winners by tapping. onCreate loads the bracket tree into an offscreen bracketRoot and
 * numbers its matches. It then builds one BracketView per match number in contentLayout, filled
 * with copies of the entrants or "winner of" labels. A tap records the winner in the tree, then
 * walks up through the parent matches and rebuilds each list entry so that later rounds show the
 * new winner. The touch listener stores the coordinates on ACTION_DOWN, before the click listener
 * reads them.
 */
package jp.gr.java_conf.jiraiya.tournament;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.tournament.ui.BracketBuilder;
import app.tournament.ui.BracketView;
import app.tournament.ui.RebuildMatchOrderListener;
import app.tournament.ui.TeamImageView;
import app.tournament.ui.TournamentStorage;

public class MatchOrderListActivity extends AppCompatActivity {
	/**
	 * Becomes true once onDestroy has saved and torn down the views, so that teardown runs at most
	 * once.
	 */
	public boolean released = false;
	public String fileName = null;
	/**
	 * Last touch-down position inside a match entry, read by matchClickListener to decide which
	 * entrant was tapped.
	 */
	public float touchX, touchY;
	/**
	 * Its first child is the BracketView tree loaded from the file; this tree is what gets saved,
	 * while contentLayout only holds display copies.
	 */
	public LinearLayout bracketRoot = null;
	/**
	 * The child at index n - 1 is the list entry for match number n; matchClickListener relies on
	 * this mapping.
	 */
	public LinearLayout contentLayout = null;

	@SuppressLint("ClickableViewAccessibility") public View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(event.getAction() == MotionEvent.ACTION_DOWN) {
				touchX = event.getX();
				touchY = event.getY();
			}
			// Returning false leaves the event unconsumed, so the click listener still fires after
			// the coordinates are recorded.
			return false;
		}
	};

	public View.OnClickListener matchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			BracketView source = (BracketView)v;
			int oldWinnerType = source.getWinner();
			source.selectWinnerAt(touchX, touchY);
			// If the tap left the winner unchanged, no entry is rebuilt.
			if (oldWinnerType != source.getWinner()) {
				int matchNumber = source.getMatchNumber();
				BracketView root = (BracketView)bracketRoot.getChildAt(0);
				// The winner is written into the tree node, because the tree is the saved state
				// and the source for every rebuilt entry.
				root.findNodeByMatchNumber(matchNumber).setWinner(source.getWinner());
				// Climbs from the changed match through its ancestor matches and stops at the
				// first parent that is not a BracketView, such as bracketRoot itself. For example,
				// if match 1 feeds match 3, entries 1 and 3 are rebuilt, in that order.
				for (BracketView node = root.findNodeByMatchNumber(matchNumber); node != null && node.getClass() == BracketView.class;) {
					int mnum = node.getMatchNumber();
					BracketView sibling = (BracketView)contentLayout.getChildAt(mnum - 1);
					for (int i = 0; i < node.getChildCount(); i++) {
						View curr = node.getChildAt(i);
						if (curr != null) {
							// A sub-match is shown by its winner view; if that resolves to a
							// BracketView, a "winner of" label carrying that match number replaces
							// it.
							if (curr.getClass() == BracketView.class)
								curr = ((BracketView)curr).getWinnerView();
							if (curr.getClass() == BracketView.class) {
								int childMatchNumber = ((BracketView)curr).getMatchNumber();
								String s = String.format(getString(R.string.format_winnerof), childMatchNumber);
								TextView tv = new TextView(MatchOrderListActivity.this);
								tv.setText(s);
								curr = tv;
							}
							// Slot i of the entry is replaced in place, so the entry keeps the
							// same child order as the tree node.
							sibling.removeViewAt(i);
							sibling.addView(copyView(curr), i);
						}
					}
					sibling.setWinner(node.getWinner());
					View parent = (View)node.getParent();
					if (parent == null || parent.getClass() != BracketView.class)
						break;
					node = (BracketView)parent;
				}
			}
		}
	};

	public View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The title only changes when OK is pressed; Cancel leaves it as it was.
			// saveTournament reads the title from this view.
			final TextView titleView = (TextView)v;
			Context dialogCtx = titleView.getContext();
			final AlertDialog.Builder builder = new AlertDialog.Builder(dialogCtx);
			builder.setTitle(R.string.dialogtitle_tournamenttitle);
			LinearLayout layout = new LinearLayout(dialogCtx);
			int px1 = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
			int px2 = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_margin);
			layout.setPadding(px1, px2, px1, px2);
			final EditText editText = new EditText(dialogCtx);
			editText.setSingleLine();
			editText.setText(titleView.getText().toString());
			editText.setSelectAllOnFocus(true);
			layout.addView(editText, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT));
			builder.setView(layout);
			builder.setNegativeButton(R.string.cancel, null);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					titleView.setText(editText.getText().toString());
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_matchorderlist);
		released = false;

		findViewById(R.id.tournamenttitle).setOnClickListener(titleClickListener);

		Intent intent = getIntent();
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				// Without a "filename" extra, fileName stays null and the list stays empty.
				fileName = extras.getString("filename");
			}
		}
		if (fileName != null) {
			bracketRoot = new LinearLayout(MatchOrderListActivity.this);
			TextView titleView = (TextView)findViewById(R.id.tournamenttitle);
			TournamentStorage storage = new TournamentStorage(getApplicationContext());
			titleView.setText(storage.readTournamentName(fileName));
			storage.loadTournament(fileName, bracketRoot);
			storage.context = null;
			View rootBracket = bracketRoot.getChildAt(0);
			contentLayout = (LinearLayout)findViewById(R.id.content);
			if (rootBracket != null && rootBracket.getClass() == BracketView.class) {
				((BracketView)rootBracket).numberMatches();
				// Counts up from 1 until no node carries the number x, so the entry for match x
				// lands at index x - 1 of contentLayout.
				for (int x = 1; ; x++) {
					BracketView sibling = ((BracketView)bracketRoot.getChildAt(0)).findNodeByMatchNumber(x);
					if (sibling == null || sibling.getClass() != BracketView.class)
						break;
					BracketView bracket = new BracketView(this);
					bracket.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					bracket.setMatchNumber(x);
					bracket.setOnClickListener(matchClickListener);
					bracket.setOnTouchListener(touchListener);
					for (int i = 0; i < sibling.getChildCount(); i++) {
						View curr = sibling.getChildAt(i);
						if (curr == null)
							continue;
						if (curr.getClass() == BracketView.class)
							curr = ((BracketView)curr).getWinnerView();
						if (curr.getClass() == BracketView.class) {
							int matchNumber = ((BracketView)curr).getMatchNumber();
							String s = String.format(getString(R.string.format_winnerof), matchNumber);
							TextView tv = new TextView(this);
							tv.setText(s);
							curr = tv;
						}
						bracket.addView(copyView(curr));
					}
					// The entry starts with the winner already stored in the tree, so a reopened
					// file shows its earlier picks.
					bracket.setWinner(sibling.getWinner());
					contentLayout.addView(bracket);
				}
			}
		}
	}

	@Override
	public void onDestroy() {
		// The save and the teardown both depend on released, so a second onDestroy does neither.
		if (released == false)
			saveTournament();
		if (released == false) {
			if (bracketRoot != null) {
				View rootBracket = bracketRoot.getChildAt(0);
				if (rootBracket != null && rootBracket.getClass() == BracketView.class)
					((BracketView)rootBracket).clearWinners();
				bracketRoot.removeAllViews();
				bracketRoot = null;
			}
			if (contentLayout != null) {
				for (int i = 0; i < contentLayout.getChildCount(); i++)
					((BracketView)contentLayout.getChildAt(i)).clearWinners();
				contentLayout.removeAllViews();
				contentLayout = null;
			}
			released = true;
		}
		super.onDestroy();
	}

	/**
	 * Returns a new view instead of reusing src, since an Android view can have only one parent.
	 * Classes are matched exactly, so a TextView subclass falls into the last branch and becomes
	 * an empty label. A TeamImageView copy shares the source's drawable and URI. The padding is 4
	 * dp in pixels: at density 2.0, px is 8.
	 */
	public final View copyView(View src) {
		View ret;
		int px = (int)(getResources().getDisplayMetrics().density * 4.0f);
		if (src.getClass() == TextView.class) {
			TextView tv = new TextView(MatchOrderListActivity.this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setText(((TextView)src).getText().toString());
			tv.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			ret = tv;
		}
		else if (src.getClass() == TeamImageView.class) {
			TeamImageView iv = new TeamImageView(this);
			iv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			Drawable dr = ((TeamImageView)src).getDrawable();
			iv.setImageDrawable(dr);
			iv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			String uri = ((TeamImageView)src).getURI();
			iv.setURI(uri);
			ret = iv;
		}
		else {
			TextView tv = new TextView(MatchOrderListActivity.this);
			tv.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
			tv.setText("");
			tv.setGravity(android.view.Gravity.START | android.view.Gravity.CENTER_VERTICAL);
			tv.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			ret = tv;
		}
		ret.setPadding(px, px, px, px);
		return ret;
	}

	/* save tournament layout to the file */
	public void saveTournament() {
		// The title is read back from the view, so edits made in the title dialog are saved with
		// the layout.
		String tournamentName = ((TextView)findViewById(R.id.tournamenttitle)).getText().toString();
		BracketBuilder.saveLayout(bracketRoot, fileName, tournamentName);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.matchorderlist, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.menu_clearall) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.alertmsg_clearallconfirm));
			builder.setNegativeButton(R.string.cancel, null);
			// Confirming hands the work to RebuildMatchOrderListener; Cancel closes the dialog
			// without changes.
			builder.setPositiveButton(R.string.ok, new RebuildMatchOrderListener(this));
			AlertDialog dialog = builder.create();
			dialog.show();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Saves before the default back handling runs; onDestroy saves again while released is
			// still false.
			saveTournament();
			break;
		default:
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The view is inflated without being attached to container; the fragment framework
			// adds the returned view.
			View rootView = inflater.inflate(R.layout.fragment_matchorderlist, container, false);
			return rootView;
		}
	}
}
