/*
 * Shows the image handed over through the application object in a perspective crop view, and lets
 * the user rotate it or crop it. On crop, it stores the resulting bitmap back in the application
 * object and returns RESULT_OK. The fragment reads the bitmap and matrix when it builds its view,
 * and the menu handler later finds that view as the first child of the container. So the
 * fragment's view must exist before any menu item is used.
 */
package jp.gr.java_conf.jiraiya.tournament;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.tournament.ui.PerspectiveCropView;

public class CropActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.crop, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The view at index 0 of the container must be a PerspectiveCropView, as the cast
		// requires.
		PerspectiveCropView cropView =
				(PerspectiveCropView) ((FrameLayout)
								findViewById(R.id.container)).getChildAt(0);
		switch (item.getItemId()) {
			case R.id.action_crop:
				cropView.cropImage();
				Drawable source = cropView.getDrawable();
				// Only a non-null drawable replaces the shared bitmap; otherwise the bitmap placed
				// there by the caller stays, and RESULT_OK is still sent.
				if (source != null) {
					((ExApplication) getApplication()).bitmap =
							((BitmapDrawable) source).getBitmap();
				}
				// The empty intent carries no data; the caller reads the image from the
				// application object instead.
				setResult(RESULT_OK, new Intent());
				finish();
				return true;
			case R.id.action_rotate_left:
				cropView.rotateLeft();
				return true;
			case R.id.action_rotate_right:
				cropView.rotateRight();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * A placeholder fragment containing a simple view.
	 */
	public static class PlaceholderFragment extends Fragment {

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout
					.fragment_crop,
					container, false);
			ExApplication app = (ExApplication) getActivity().getApplication();
			PerspectiveCropView view = new PerspectiveCropView(getActivity());
			rootView.addView(view);
			view.setImageBitmap(app.bitmap);
			// The matrix saved by the caller is applied with MATRIX scaling, so the image starts
			// with the same position and scale it had on the previous screen.
			view.setImageMatrix(app.matrix);
			view.setScaleType(ImageView.ScaleType.MATRIX);
			// They stay until GeneratorActivity takes the result, so a recreated screen, e.g. after
			// a rotation, gets the image again.
			return rootView;
		}
	}
}
