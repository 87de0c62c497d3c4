/*
 * Loads a picture from a shared stream, the gallery or the camera into a trace view. There the
 * user can rotate it, crop it on the crop screen, set a title and start a background analysis of
 * its pixels. The image travels to and from the crop screen through the application object's
 * bitmap and matrix under request code 200, while image picking uses request code 100. The trace
 * view is looked up each time as the first child of the container, so the fragment must have built
 * its view before the menu, result or close handlers run. Closing goes through confirmClose, which
 * asks before leaving while the view still holds links.
 */
package jp.gr.java_conf.jiraiya.tournament;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.tournament.ui.CreateTournamentListener;
import app.tournament.ui.EnableFlagsListener;
import app.tournament.ui.ExitClickListener;
import app.tournament.ui.PixelTraceView;
import app.tournament.ui.TileSolver;
import app.tournament.ui.TitleDialogListener;

import java.io.InputStream;

public class GeneratorActivity extends AppCompatActivity {

  /**
   * Set to false by showGuide, so once the guide has been shown, after a load or from the help
   * menu, later loads don't show it again.
   */
  public boolean    guideOnLoad = true;
  /**
   * Set by loadImage when the bitmap was decoded with a sample size; the analysis turns smoothing
   * off for such images.
   */
  public boolean    downsampled = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_generator);
    Intent intent = getIntent();
    // When the activity was started with a shared stream, the fragment loads it; otherwise the
    // picker opens at once and its result arrives in onActivityResult with code 100.
    Uri pickedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (pickedUri == null)
      pickImage();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.generator, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    PixelTraceView trace = (PixelTraceView)
        ((FrameLayout) findViewById(R.id.container)).getChildAt(0);
    switch (item.getItemId()) {
      case R.id.action_pick_image:
        pickImage();
        return true;
      case R.id.action_done:
        if (confirmClose())
          finish();
        return true;
      case R.id.action_crop:
        Drawable source = trace.getDrawable();
        // The bitmap and the current image matrix go to the application object so the crop screen
        // can show the image as it appears here.
        if (source != null) {
          ((ExApplication) getApplication()).bitmap =
              ((BitmapDrawable) source).getBitmap();
          ((ExApplication) getApplication()).matrix =
              trace.getImageMatrix();
        }
        // The fitted flag and the trace are reset before leaving, since a cropped result replaces
        // the image on return.
        trace.fitted = false;
        trace.clearTrace();
        startActivityForResult(
            new Intent(this.getApplicationContext(), CropActivity.class),
                200);
        return true;
      case R.id.action_rotate_left:
        trace.rotateLeft();
        return true;
      case R.id.action_rotate_right:
        trace.rotateRight();
        return true;
      case R.id.action_analyze:
        // Smoothing is on only for images decoded at full size.
        trace.smoothing = !downsampled;
        trace.dialogContext = this;
        trace.sourceView = trace;
        Drawable traceSource = trace.getDrawable();
        if (traceSource != null) {
          Bitmap traceBitmap = ((BitmapDrawable) traceSource).getBitmap();
          if (traceBitmap != null) {
            // 画像の画素を取り出して解析用に渡す
            trace.width = traceBitmap.getWidth();
            int height = traceBitmap.getHeight();
            trace.height = height;
            int width = trace.width;
            traceBitmap.getPixels(trace.pixels = new int[width * height],
                0, width, 0, 0, width, height);
            trace.buffer = new TileSolver(trace.pixels,
                trace.width, trace.height);
            // Both flags are reset here, before the task starts, so values left by an earlier run
            // are not seen by it.
            trace.cancelled = false;
            trace.needsBasePoint = false;
            AlertDialog.Builder progressBuilder =
                new AlertDialog.Builder(trace.dialogContext);
            progressBuilder.setView(trace.dialogContext.getLayoutInflater()
                .inflate(R.layout.dialog_progress, null));
            String cancelText = trace.dialogContext.getString(R.string.cancel);
            // The cancel button's listener gets the trace view; the dialog is kept in trace.dialog
            // so onDestroyView can dismiss it.
            EnableFlagsListener cancelListener = new EnableFlagsListener(trace);
            progressBuilder.setNegativeButton(cancelText, cancelListener);
            (trace.dialog = progressBuilder.create()).show();
            // 解析は別スレッドで行う
            new Thread(trace.traceTask).start();
          }
        }
        return true;
      case R.id.action_tournament_title:
        trace = (PixelTraceView)
            ((FrameLayout) findViewById(R.id.container)).getChildAt(0);
        AlertDialog.Builder titleBuilder = new AlertDialog.Builder(this);
        titleBuilder.setTitle(R.string.dialogtitle_tournamenttitle);
        LinearLayout titleLay = new LinearLayout(this);
        int pad = getResources().getDimensionPixelSize(R.dimen.dialog_horizontal_margin);
        int pad2 = getResources().getDimensionPixelSize(R.dimen.dialog_vertical_margin);
        titleLay.setPadding(pad, pad2, pad, pad2);
        EditText editView = new EditText(this);
        editView.setSingleLine();
        // The field starts with the current title, fully selected on focus so typing replaces it;
        // the OK listener receives the field itself.
        editView.setText(trace.getTitle());
        editView.setSelectAllOnFocus(true);
        titleLay.addView(editView, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));

        titleBuilder.setView(titleLay);

        // Cancel only dismisses the dialog, so the title is left as it was.
        titleBuilder.setNegativeButton(R.string.cancel, null);
        titleBuilder.setPositiveButton(R.string.ok,
            new TitleDialogListener(this, trace, editView));
        AlertDialog dialog2 = titleBuilder.create();
        dialog2.show();
        return true;
      case R.id.action_help:
        showGuide();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * トーナメントが未保存ならクローズするかダイアログを表示する
   * 
   * @return true ...クローズしてよい, false ...ダイアログを表示
   */
  public final boolean confirmClose() {
    PixelTraceView view = (PixelTraceView)
        ((FrameLayout) findViewById(R.id.container)).getChildAt(0);
    // A null view leaves nothing to guard, so closing is allowed. When links is non-null, a
    // save-or-discard dialog is shown and false is returned, leaving the close to the dialog's
    // listeners.
    if (view != null) {
      if (view.links != null) {
        // トーナメントを保存してないなら確認ダイアログ表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.alertmsg_closegenerator));
        builder.setPositiveButton(R.string.save,
            new CreateTournamentListener(view, this));
        builder.setNegativeButton(R.string.discard, 
            new ExitClickListener(view, this));
        builder.create().show();
        return false;
      } else
        // トーナメントを保存したならそのままクローズ
        return true;
    }
    return true;
  }

  /**
   * アクティビティ解放時にメモリの開放を行う
   */
  public static class PlaceholderFragment extends Fragment {

    public PlaceholderFragment() {}

    @Override
    public void onDestroyView() {
      // fragmentがViewを破棄するタイミングで呼ばれるメソッド
      FrameLayout rootView = (FrameLayout) getView();
      if (rootView != null) {
        // The child must be fetched before removeAllViews; its bitmap is recycled and any open
        // progress dialog is dismissed so that neither outlives the view.
        PixelTraceView child = (PixelTraceView) rootView.getChildAt(0);
        if (child != null) {
          // Viewからsrcのbitmapが持つメモリを開放
          GeneratorActivity activity = (GeneratorActivity) getActivity();
          releaseImage(activity, child);
          if (child.dialog != null) {
            child.dialog.dismiss();
            child.dialog = null;
          }
        }
        // RootViewが持つすべての子ViewをremoveすることでRootViewが持つメモリを開放
        rootView.removeAllViews();
      }
      super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      FrameLayout rootView = (FrameLayout) inflater.inflate(R.layout
              .fragment_generator,
          container, false);
      PixelTraceView view = new PixelTraceView(getActivity());
      rootView.addView(view);
      view.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
      GeneratorActivity activity = (GeneratorActivity) getActivity();
      Intent intent = activity.getIntent();
      // Pick from Gallery, etc.
      Uri pickedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      // A shared stream URI in the starting intent is decoded straight into the new view; without
      // one, the image comes from the picker started in onCreate.
      if (pickedUri != null)
        loadImageFor(activity, pickedUri, view);
      return rootView;
    }
  }

  /**
   * Offers a chooser for content of any image type, with camera capture as an extra initial
   * choice; the result comes back under request code 100.
   */
  public final void pickImage() {
    Intent myIntentGallery = new Intent();
    myIntentGallery.setType("image/*");
    myIntentGallery.setAction(Intent.ACTION_GET_CONTENT);
    Intent myIntentCamera = new Intent(
        MediaStore.ACTION_IMAGE_CAPTURE);
    Intent intent = Intent.createChooser(
        myIntentGallery,
        getString(R.string.action_pick_image));
    intent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
        new Intent[]{myIntentCamera});
    startActivityForResult(intent, 100);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // When confirmClose shows its dialog, true is returned so the back key is consumed and the
      // activity stays open.
      if (!confirmClose())
        //	オリジナル処理を呼ばない　戻るボタンの動作無効
        return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 100) {
      if (resultCode == RESULT_OK) {
        PixelTraceView trace = (PixelTraceView) ((FrameLayout)
            findViewById(R.id.container)).getChildAt(0);
        //まずはギャラリーからの取得を試みる
        Uri resultUri = data.getData();
        // A content URI is decoded by loadImage with downsampling; a camera capture that has no
        // output URI instead returns a small bitmap in the "data" extra, which is set directly.
        if (resultUri != null)
          loadImage(resultUri, trace);
        //成功しなければカメラで撮影された画像を取得する
        else if (data.getExtras() != null) {
          Bundle extras = data.getExtras();
          Bitmap imageBitmap = (Bitmap) extras.get("data");
          if (imageBitmap != null)
            trace.setImageBitmap(imageBitmap);
        }
      }
      // 画像が得られず、表示中の画像もなければ終了する
      if (((PixelTraceView) ((FrameLayout)
          findViewById(R.id.container)).getChildAt(0)).getDrawable() == null)
        finish();
    } else if (requestCode == 200) {
      // CropActivityからの戻り
      if (resultCode == RESULT_OK) {
        PixelTraceView trace = (PixelTraceView) ((FrameLayout)
            findViewById(R.id.container)).getChildAt(0);
        // The view's current bitmap is recycled first, then the bitmap the crop screen left in the
        // application object is shown.
        clearImage(trace);
        trace.setImageBitmap(((ExApplication) getApplication()).bitmap);
      }
      ((ExApplication) getApplication()).bitmap = null;
      ((ExApplication) getApplication()).matrix = null;
    }
  }

  public final void showGuide() {
    AlertDialog.Builder tourbuilder = new AlertDialog.Builder(this);
    LayoutInflater inflate = LayoutInflater.from(this);
    View tourView = inflate.inflate(R.layout.dialog_generatorguide, null);
    tourbuilder.setView(tourView);
    tourbuilder.setPositiveButton(R.string.ok, null);
    TextView manual_link = (TextView)tourView.findViewById(R.id.generatorguide_guide_link);
    // The movement method makes the links in the text respond to taps.
    manual_link.setMovementMethod(LinkMovementMethod.getInstance());
    AlertDialog tour = tourbuilder.create();
    tour.show();
    guideOnLoad = false;
  }

  /**
   * Decodes in two passes over two streams: the first reads only the size, and the second decodes
   * with a power-of-two sample size chosen from the longer side against 1600. The old image is
   * cleared before the stream is opened, so any failure, which the catch swallows, leaves the view
   * empty.
   */
  public final void loadImage(Uri resultUri, PixelTraceView trace) {
    Bitmap image;
    if (resultUri == null)
      return;
    clearImage(trace);
    ContentResolver cr = this.getContentResolver();
    InputStream in;
    try {
      in = cr.openInputStream(resultUri);
      if (in == null) {
        return;
      }
      BitmapFactory.Options opt = new BitmapFactory.Options();
      opt.inJustDecodeBounds = true;
      // With inJustDecodeBounds set, only outWidth and outHeight are filled and no bitmap is made;
      // the stream is used up, so it is reopened below.
      BitmapFactory.decodeStream(in, null, opt);
      in.close();
      int width = opt.outWidth;
      int height = opt.outHeight;
      downsampled = false;
      float maxLength = 1600;
      float ratio = Math.max(width, height) / maxLength;
      opt = new BitmapFactory.Options();
      opt.inMutable = true;
      opt.inDither = true;
      // Keeps the largest power of two not above the ratio. For example, 4000 by 3000 gives ratio
      // 2.5 and sample size 2, so 2000 by 1500, and a 6400 side gives ratio 4 and size 4. With
      // 1600 or less the ratio is at most 1, the loop never runs, and the image is decoded at full
      // size.
      for (int scale = 2; scale <= ratio; scale *= 2) {
        opt.inSampleSize = scale;
        downsampled = true;
      }
      in = cr.openInputStream(resultUri);
      if (in == null) {
        return;
      }
      image = BitmapFactory.decodeStream(in, null, opt);
      in.close();
      trace.setImageBitmap(image);
      trace.fitted = false;
      if (guideOnLoad)
        showGuide();
    } catch (Exception e) {
      return;
    }
  }

  /**
   * The drawable must be a BitmapDrawable, as the cast requires. Its bitmap is recycled to free
   * its pixel memory at once, so nothing else may still draw it; both setters then leave the view
   * empty.
   */
  public final void clearImage(ImageView trace) {
    Drawable redrawable = trace.getDrawable();
    if (redrawable != null) {
      Bitmap oldBitmap = ((BitmapDrawable)redrawable).getBitmap();
      if (oldBitmap != null)
        oldBitmap.recycle();
    }
    trace.setImageBitmap(null);
    trace.setImageDrawable(null);
  }

  /**
   * These static wrappers let the nested fragment call the instance methods on the activity it is
   * attached to.
   */
  public static void releaseImage(GeneratorActivity activity, ImageView trace) {
    activity.clearImage(trace);
  }

  public static void loadImageFor(GeneratorActivity activity, Uri resultUri, PixelTraceView trace) {
    activity.loadImage(resultUri, trace);
  }
}
