/*
 * Shows a tournament bracket loaded from the file named by the launching intent, lets the user
 * pick winners by tapping and edit teams, matches and the title through popup menus and dialogs,
 * and saves everything on the back key and on destroy. The bracket is a tree of BracketView match
 * containers under the content LinearLayout, and setupViewListeners walks that tree to attach the
 * listeners each cell type needs. touchListener stores the ACTION_DOWN point in touchX and touchY,
 * and clickListener later uses that point to choose a winner. pendingView carries the cell that
 * request code 0 in onActivityResult will turn into a picture, and cleared keeps the
 * save-and-teardown in onDestroy from running twice.
 */
package jp.gr.java_conf.jiraiya.tournament;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.tournament.ui.BracketBuilder;
import app.tournament.ui.BracketView;
import app.tournament.ui.MenuClickListener;
import app.tournament.ui.RenameDialogListener;
import app.tournament.ui.ReplaceBracketListener;
import app.tournament.ui.ResetWinnersListener;
import app.tournament.ui.TeamImageView;
import app.tournament.ui.TournamentStorage;
import app.tournament.ui.TournamentTeamCountListener;

import java.io.InputStream;

public class TournamentActivity extends AppCompatActivity {

    /**
     * Reset to false in onCreate and set to true in onDestroy after the bracket views are removed,
     * so the save and the teardown run only while it is false.
     */
    public boolean cleared = false;
    /**
     * Read from the "filename" extra; when null or empty nothing is loaded. The same name is later
     * passed to saveLayout and used as the folder key for saved team images.
     */
    public String fileName = null;
    /**
     * Last ACTION_DOWN position in the touched BracketView's own coordinates. touchListener writes
     * it before the click is delivered, and clickListener reads it.
     */
    public float touchX;
    public float touchY;
    /**
     * Cell waiting for an image result in onActivityResult. It is reset to null once the picture
     * is set.
     */
    public View pendingView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tournament);
        cleared = false;
        TextView titleView = (TextView) findViewById(R.id.tournamenttitle);
        titleView.setOnClickListener(titleClickListener);
        Intent intent = getIntent();
        if (intent != null) {
            Bundle arguments = intent.getExtras();
            if (arguments != null) {
                fileName = arguments.getString("filename");
            }
        }
        // Only a non-empty name loads a bracket. Otherwise the content area keeps whatever the
        // layout inflated and gets no listeners.
        if (fileName != null && fileName.length() > 0) {
            LinearLayout content = (LinearLayout) findViewById(R.id.content);
            titleView = (TextView) findViewById(R.id.tournamenttitle);
            TournamentStorage storage = new TournamentStorage(getApplicationContext());
            titleView.setText(storage.readTournamentName(fileName));
            storage.loadTournament(fileName, content);
            storage.context = null;
            // Matches are numbered before the listeners are attached, right after the loaded tree
            // is placed in the content view.
            refreshLayout();
            setupViewListeners(content);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.tournament, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saves before the default back handling runs and closes the activity. onDestroy saves
        // again because cleared is still false at that point.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            saveTournament();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Saving happens first, while the bracket views are still attached and can be read by
        // saveTournament.
        if (!cleared) {
            saveTournament();
        }
        if (!cleared) {
            LinearLayout content = (LinearLayout) findViewById(R.id.content);
            View layout = content.getChildAt(0);
            // Uses an exact class match, so a subclass of BracketView placed here would not have
            // its winners cleared before the views are dropped.
            if (layout != null && layout.getClass() == BracketView.class) {
                ((BracketView) layout).clearWinners();
            }
            content.removeAllViews();
            cleared = true;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Clearing all winners needs confirmation. Only OK runs ResetWinnersListener, and
            // Cancel closes the dialog without doing anything.
            case R.id.menu_clearall:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                String message = getString(R.string.alertmsg_clearallconfirm);
                builder.setMessage(message);
                builder.setNegativeButton(R.string.cancel, null);
                builder.setPositiveButton(R.string.ok, new ResetWinnersListener(this));
                builder.create().show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Collects the content layout and the current title text and hands them to BracketBuilder
     * together with the file name read in onCreate.
     */
    public void saveTournament() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.content);
        TextView titleView = (TextView) findViewById(R.id.tournamenttitle);
        String title = titleView.getText().toString();
        BracketBuilder.saveLayout(layout, fileName, title);
    }

    @SuppressLint("ClickableViewAccessibility")
    public final void setupViewListeners(View view) {
        if (view == null) {
            return;
        }

        if (view.getClass() == LinearLayout.class) {
            setupViewListeners(((LinearLayout) view).getChildAt(0));
        } else if (view.getClass() == BracketView.class) {
            BracketView layout = (BracketView) view;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            layout.setOnClickListener(clickListener);
            layout.setOnLongClickListener(longClickListener);
            layout.setOnTouchListener(touchListener);
            for (int i = 0; i < layout.getChildCount(); i++) {
                setupViewListeners(layout.getChildAt(i));
            }
        } else if (view.getClass() == TextView.class) {
            TextView teamView = (TextView) view;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            teamView.setLayoutParams(layoutParams);
            teamView.setOnClickListener(teamClickListener);
            teamView.setOnLongClickListener(teamLongClickListener);
            teamView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            teamView.setTextAppearance(this, android.R.style.TextAppearance_Medium);
            float dpi = getResources().getDisplayMetrics().density;
            // Converts 4 dp to pixels and truncates. For example, density 1.5 gives 6 px and
            // density 2.0 gives 8 px.
            int padding = (int) (4.0f * dpi);
            teamView.setPadding(padding, padding, padding, padding);
        } else if (view.getClass() == TeamImageView.class) {
            TeamImageView imageView = (TeamImageView) view;
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(layoutParams);
            imageView.setOnClickListener(teamClickListener);
            imageView.setOnLongClickListener(teamLongClickListener);
            float dpi = getResources().getDisplayMetrics().density;
            int padding = (int) (4.0f * dpi);
            imageView.setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 0 with RESULT_OK is handled. A cancelled pick leaves pendingView
        // untouched.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data.getData() != null) {
                try {
                    // The picture is read before the cell changes, so one that cannot be opened or
                    // decoded leaves the team as it was.
                    InputStream input = getContentResolver().openInputStream(data.getData());
                    Bitmap image = BitmapFactory.decodeStream(input);
                    input.close();
                    if (image == null) {
                        return;
                    }
                    LinearLayout viewParent = null;
                    TeamImageView imageView;

                    // pendingView must be non-null here. An existing image cell is reused after
                    // its old image is released, and any other cell is swapped for a new
                    // TeamImageView.
                    if (pendingView.getClass() == TeamImageView.class) {
                        imageView = (TeamImageView) pendingView;
                        imageView.releaseImage();
                    } else {
                        // The replacement goes in at the same index, so the index pairing used by
                        // isDeletable and deleteTeam still matches it with its opponent.
                        viewParent = (BracketView) pendingView.getParent();
                        int index = viewParent.indexOfChild(pendingView);
                        viewParent.removeViewAt(index);
                        imageView = new TeamImageView(viewParent.getContext());
                        viewParent.addView(imageView, index);
                        setupViewListeners(imageView);
                    }

                    imageView.setImageBitmap(image);
                    TournamentStorage storage = new TournamentStorage(imageView.getContext());
                    // The bitmap is written to the tournament's storage under a newly requested
                    // name, and the cell keeps the stored URI as text instead of the picked
                    // source.
                    String newName = storage.nextImageFileName(fileName);
                    storage.saveBitmap(fileName, newName, image);
                    imageView.setURI(storage.getImageUri(fileName, newName).toString());

                    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    // Cleared only when every step succeeded. Any exception is caught silently, so
                    // the cell is left as it stood when the exception was thrown.
                    pendingView = null;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Static entry points that forward to the instance methods, taking the activity as an explicit
     * argument.
     */
    public static void refreshView(TournamentActivity activity, View view) {
        activity.setupViewListeners(view);
    }

    public static boolean canDeleteView(TournamentActivity activity, View view) {
        return activity.isDeletable(view);
    }

    /**
     * Deletable means the view sits in a BracketView match and either that match is itself nested
     * in another BracketView or the view's opponent is a sub-match. For example, a final with two
     * plain team cells under the content layout returns false, because that match has no parent
     * match and the opponent is not a BracketView.
     */
    public final boolean isDeletable(View view) {
        ViewParent parent = view.getParent();
        if (parent != null) {
            if (parent.getClass() == BracketView.class) {
                LinearLayout parentLayout = (LinearLayout) parent;
                // The opponent in the same match sits at the paired index.
                int sibling = parentLayout.indexOfChild(view) ^ 1;
                View siblingView = parentLayout.getChildAt(sibling);
                parent = parent.getParent();
                if (parent != null) {
                    if (parent.getClass() == BracketView.class || siblingView.getClass() == BracketView.class) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Renumbers matches on the root bracket only if the content's first child is exactly a
     * BracketView. Callers invoke it after every structural change.
     */
    public final void refreshLayout() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.content);
        if (layout != null) {
            View child = layout.getChildAt(0);
            if (child != null && child.getClass() == BracketView.class) {
                ((BracketView) child).numberMatches();
            }
        }
    }

    /**
     * Anchors the team popup on the cell itself. Delete is greyed out unless isDeletable allows
     * it, and MenuClickListener handles the chosen item.
     */
    public static void showTeamMenu(TournamentActivity activity, View view) {
        Context context = view.getContext();
        PopupMenu popup = new PopupMenu(context, view);
        MenuInflater inflater = popup.getMenuInflater();
        Menu menu = popup.getMenu();
        inflater.inflate(R.menu.popup_team, menu);
        MenuItem delete = menu.findItem(R.id.delete_team);
        delete.setEnabled(activity.isDeletable(view));
        popup.setOnMenuItemClickListener(new MenuClickListener(activity, view));
        popup.show();
    }

    /**
     * Builds a one-line rename dialog with padding taken from the dialog dimension resources. The
     * text is prefilled only for an exact TextView, so an image cell starts empty.
     */
    public static void showTeamNameDialog(TournamentActivity activity, View view) {
        Context context = view.getContext();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialogtitle_teamname);

        LinearLayout dialogLayout = new LinearLayout(context);
        int horizontalMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
        int verticalMargin = activity.getResources().getDimensionPixelSize(R.dimen.dialog_vertical_margin);
        dialogLayout.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
        EditText editText = new EditText(context);
        editText.setSingleLine();
        if (view.getClass() == TextView.class) {
            TextView textView = (TextView) view;
            editText.setText(textView.getText().toString());
        }
        editText.setSelectAllOnFocus(true);
        dialogLayout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        builder.setView(dialogLayout);
        builder.setNegativeButton(R.string.cancel, null);
        // RenameDialogListener gets the cell and the edit field and acts only when OK is pressed.
        builder.setPositiveButton(R.string.ok, new RenameDialogListener(activity, view, editText));
        builder.create().show();
    }

    public static void showAddMatchDialog(TournamentActivity activity, View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.dialogtitle_add_mach);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dialogLayout = inflater.inflate(R.layout.dialog_addmatch, null);
        NumberPicker picker = (NumberPicker) dialogLayout.findViewById(R.id.numpicker_level);
        TextView hint = (TextView) dialogLayout.findViewById(R.id.textView_hint);
        // The picker chooses a depth from 1 to 7, and the hint shows 2 to the power of that depth
        // as a team count. For example, depth 1 gives 2 teams and depth 7 gives 128.
        picker.setMinValue(1);
        picker.setMaxValue(7);
        picker.setValue(1);

        // The first hint is filled in by hand for the starting value. After that,
        // TournamentTeamCountListener updates it whenever the picker changes.
        hint.setText(String.format(activity.getString(R.string.dialoghint_teamnum), (int)Math.pow(2, picker.getValue())));
        NumberPicker.OnValueChangeListener valueChangeListener = new TournamentTeamCountListener(activity, hint);
        picker.setOnValueChangedListener(valueChangeListener);

        builder.setView(dialogLayout);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok, new ReplaceBracketListener(activity, view, picker));
        builder.create().show();
    }

    /**
     * Both swap helpers call swapSides, passing false for this match and true in swapAllMatches,
     * and then renumber.
     */
    public static void swapMatch(TournamentActivity activity, View view) {
        ((BracketView) view).swapSides(false);
        activity.refreshLayout();
    }

    public static void swapAllMatches(TournamentActivity activity, View view) {
        ((BracketView) view).swapSides(true);
        activity.refreshLayout();
    }

    /**
     * Checks the same conditions as isDeletable. When they hold, the match that contains the view
     * is collapsed so that the opponent takes the match's place in the grandparent. When they
     * fail, an alert is shown instead.
     */
    public static void deleteTeam(TournamentActivity activity, View view) {
        ViewParent thisParent = view.getParent();
        if (thisParent != null) {
            if (thisParent.getClass() == BracketView.class) {
                LinearLayout parentLayout = (LinearLayout) thisParent;
                int index = parentLayout.indexOfChild(view);
                int sibling = index ^ 1;
                View siblingView = parentLayout.getChildAt(sibling);
                ViewParent grandParent = thisParent.getParent();
                if (grandParent != null) {
                    if (grandParent.getClass() == BracketView.class || siblingView.getClass() == BracketView.class) {
                        LinearLayout grandParentLayout = (LinearLayout) grandParent;
                        View parentView = (View) thisParent;
                        // Example: the grandparent holds [A, M] and M holds [x, y]. Deleting x
                        // gives parentIndex 1, then x and y leave M, M leaves the grandparent, and
                        // y goes in at index 1, giving [A, y].
                        int parentIndex = grandParentLayout.indexOfChild(parentView);
                        parentLayout.removeView(view);

                        // Only the removed view's resources are released here. The surviving
                        // opponent keeps its winners and image.
                        if (view.getClass() == BracketView.class) {
                            ((BracketView) view).clearWinners();
                        } else if (view.getClass() == TeamImageView.class) {
                            ((TeamImageView) view).releaseImage();
                        }

                        // The opponent has to leave its old parent first, because Android's
                        // addView throws if the child still has a parent.
                        parentLayout.removeView(siblingView);
                        grandParentLayout.removeView(parentView);
                        grandParentLayout.addView(siblingView, parentIndex);
                        activity.refreshLayout();
                        return;
                    }
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.alertmsg_cantdelete);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    /**
     * The view is taken out of its parent before being passed to BracketBuilder, which gets the
     * original index and depth 1. Whatever it returns gets listeners and the bracket is
     * renumbered.
     */
    public static void addTeam(TournamentActivity activity, View view) {
        ViewParent parent = view.getParent();
        LinearLayout layout = (LinearLayout) parent;
        int index = layout.indexOfChild(view);
        layout.removeView(view);
        view = BracketBuilder.addBracketLevel(layout, 1, index, view);
        activity.setupViewListeners(view);
        activity.refreshLayout();
    }

    /**
     * Returns false so the event still reaches the click and long-click listeners. Only the down
     * position is kept.
     */
    public View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        @SuppressLint("ClickableViewAccessibility")
        public boolean onTouch(View view, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return false;
        }
    };

    /**
     * Attached only to BracketView instances, so the cast holds. The winner is picked at the point
     * touchListener stored for this gesture.
     */
    public View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            BracketView layout = (BracketView) view;
            layout.selectWinnerAt(touchX, touchY);
        }
    };

    /**
     * Opens the match popup with swap, swap all, add match, delete match and add team. Delete is
     * enabled only when canDeleteView allows it.
     */
    public View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View view) {
            Context context = view.getContext();
            PopupMenu popup = new PopupMenu(context, view);

            MenuInflater inflater = popup.getMenuInflater();
            Menu menu = popup.getMenu();
            inflater.inflate(R.menu.popup_match, menu);
            MenuItem delete = menu.findItem(R.id.delete_match);
            delete.setEnabled(canDeleteView(TournamentActivity.this, view));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.swap:
                            swapMatch(TournamentActivity.this, view);
                            return true;

                        case R.id.swapall:
                            swapAllMatches(TournamentActivity.this, view);
                            return true;

                        case R.id.add_match:
                            showAddMatchDialog(TournamentActivity.this, view);
                            return true;

                        case R.id.delete_match:
                            deleteTeam(TournamentActivity.this, view);
                            return true;

                        case R.id.add_team:
                            addTeam(TournamentActivity.this, view);
                            return true;

                        default:
                            return false;
                    }
                }
            });

            // Temporarily shrink the view to the connector area so the popup anchors there.
            Rect moveRect = new Rect();
            // The anchor band runs horizontally from the left padding minus 20 dp (30 × 2/3) to
            // the left padding. For example, at density 2 with 100 px padding it spans 60 to 100
            // px.
            Rect orgRect = new Rect();
            int leftPadding = 0, rightPadding, minY = 0, maxY = 0;
            float dpi = 0;
            BracketView layout = (BracketView) view;
            dpi = layout.getResources().getDisplayMetrics().density;
            rightPadding = layout.getPaddingLeft();
            minY = layout.getHeight() / 2;
            maxY = minY;
            leftPadding = rightPadding - (int) (30.0f * 2 / 3 * dpi);
            // minY and maxY start at half the height and widen to cover each child's vertical
            // centre. For example, with height 200, child centres at 50 and 150, and density 2,
            // the band runs from 30 to 170.
            for (int i = 0; i < layout.getChildCount(); i++) {
                View child = layout.getChildAt(i);
                int y1 = child.getTop();
                int y2 = child.getBottom();
                int my = (y1 + y2) / 2;
                if (my > maxY) {
                    maxY = my;
                }
                if (my < minY) {
                    minY = my;
                }
            }
            moveRect.left = leftPadding;
            moveRect.top = minY - (int) (10.0f * dpi);
            moveRect.right = rightPadding;
            moveRect.bottom = maxY + (int) (10.0f * dpi);

            Point size = new Point();
            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            display.getSize(size);
            int[] origin = new int[2];
            origin[0] = 0;
            origin[1] = 0;
            view.getLocationOnScreen(origin);
            // If the band on screen reaches above 40% and below 60% of the display height, it is
            // shrunk to the view's middle ± (4.5 dp + 10 dp). At density 2 that is ± 29 px.
            if (origin[1] + moveRect.top < size.y * 2 / 5 && origin[1] + moveRect.bottom > size.y * 3 / 5) {
                dpi = layout.getResources().getDisplayMetrics().density;
                rightPadding = layout.getPaddingLeft();
                minY = maxY = layout.getHeight() / 2;
                leftPadding = rightPadding - (int) (30.0f * 2 / 3 * dpi);
                moveRect.left = leftPadding;
                moveRect.top = minY - (int) (9.0f * dpi / 2) - (int) (10.0f * dpi);
                moveRect.right = rightPadding;
                moveRect.bottom = maxY + (int) (9.0f * dpi / 2) + (int) (10.0f * dpi);
                // A top that falls below the screen is pulled back to the screen's bottom edge,
                // and a bottom that sits above the screen is pulled down to its top edge, both
                // relative to the view's origin.
                if (origin[1] + moveRect.top > size.y) {
                    moveRect.top = size.y - origin[1];
                }
                if (origin[1] + moveRect.bottom < 0) {
                    moveRect.bottom = -origin[1];
                }
            }

            // The view's bounds are narrowed to the band only while popup.show() runs, so the
            // popup anchors there, and they are restored right after.
            orgRect.top = view.getTop();
            orgRect.bottom = view.getBottom();
            view.setTop(orgRect.top + moveRect.top);
            view.setBottom(orgRect.top + moveRect.bottom);
            popup.show();
            view.setTop(orgRect.top);
            view.setBottom(orgRect.bottom);

            return true;
        }
    };

    /**
     * A tap and a long press on a team cell open the same menu, and the long press consumes its
     * event by returning true.
     */
    public View.OnClickListener teamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showTeamMenu(TournamentActivity.this, view);
        }
    };

    public View.OnLongClickListener teamLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            showTeamMenu(TournamentActivity.this, view);
            return true;
        }
    };

    /**
     * Opens a rename dialog for the title. OK only changes the title view's text, and the new
     * title is stored the next time saveTournament reads it.
     */
    public View.OnClickListener titleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final TextView textView = (TextView) view;
            Context context = textView.getContext();
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dialogtitle_tournamenttitle);

            LinearLayout dialogLayout = new LinearLayout(context);
            int horizontalMargin = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
            int verticalMargin = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_margin);
            dialogLayout.setPadding(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
            final EditText editText = new EditText(context);
            editText.setSingleLine();
            editText.setText(textView.getText().toString());
            editText.setSelectAllOnFocus(true);
            dialogLayout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

            builder.setView(dialogLayout);
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    textView.setText(editText.getText().toString());
                }
            });
            builder.create().show();
        }
    };

    /**
     * Inflates fragment_tournament with attachToRoot false, so the view is returned for the
     * fragment system to attach instead of being added to the container here.
     */
    public static class PlaceholderFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_tournament,
                                    container, false);
        }
    }
}
