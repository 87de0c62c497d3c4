/*
 * Lists the tournaments saved as XML files in the app's private storage once the storage read
 * permission is granted. Menu actions create a tournament of a chosen size, open the image-based
 * generator or show app information. Until the permission is granted, no content view is set and
 * checkingPermissions keeps onResume from loading the list; a granted result recreates the
 * activity so onCreate can set the layout. The list is rebuilt on each resume and after each new
 * tournament, and the click listeners receive the same sorted list the adapter shows.
 */
package jp.gr.java_conf.jiraiya.tournament;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.tournament.ui.BracketBuilder;
import app.tournament.ui.NoOpClickListener;
import app.tournament.ui.PickerConfirmListener;
import app.tournament.ui.RequestPermissionListener;
import app.tournament.ui.TeamCountPickerListener;
import app.tournament.ui.TitleComparator;
import app.tournament.ui.TournamentItemClickListener;
import app.tournament.ui.TournamentItemLongClickListener;
import app.tournament.ui.TournamentStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends AppCompatActivity {

  /**
   * Matched in onRequestPermissionsResult; results with other codes go to the superclass.
   */
  public int permissionRequestCode = 1;
  public String[] requiredPermissions = {
      Manifest.permission.READ_EXTERNAL_STORAGE
  };
  /**
   * Set true at the start of each onCreate and cleared only when the permission is found granted;
   * while it is true, onResume skips loadTournaments.
   */
  public boolean checkingPermissions;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    checkingPermissions = true;
    super.onCreate(savedInstanceState);
    int permissionCheck = PackageManager.PERMISSION_GRANTED;
    // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so the sum stays 0 only when every
    // permission is granted, and one denial gives -1.
    for (String permission : requiredPermissions)
      permissionCheck += ContextCompat.checkSelfPermission(this, permission);
    if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
      // If a rationale is due, an explanation dialog is shown and its OK listener takes over;
      // otherwise the system prompt is requested at once. In both branches no layout is set yet.
      if (shouldShowRationale()) {
        // 許可が必要な理由を説明してからリクエストする
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert_permission);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.alert_requestpermission, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.ok, new RequestPermissionListener(this));
        TextView web = (TextView)view.findViewById(R.id.privacy_policy);
        web.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog tour = builder.create();
        tour.show();
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            requiredPermissions,
            permissionRequestCode);
      }
    } else {
      checkingPermissions = false;
      setContentView(R.layout.activity_main);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String[] permissions, int[] grantResults) {
    if (requestCode == permissionRequestCode) {
      boolean allowed;
      // A grant array of another length, such as an empty one, counts as refused.
      if (grantResults.length != requiredPermissions.length)
        allowed = false;
      else {
        // すべてのパーミッションが許可されたか確認
        allowed = true;
        for (int result : grantResults)
          if (result != PackageManager.PERMISSION_GRANTED)
            allowed = false;
      }
      // Refusal leads to one of two dialogs; a full grant calls recreate, so onCreate runs again,
      // finds the permission and sets the layout.
      if (!allowed) {
        // Denied while a rationale is still due: the user is told, and OK finishes the activity.
        if (shouldShowRationale()) {
          // permission denied, boo!
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.alert_permission);
          LayoutInflater inflater = LayoutInflater.from(this);
          View view = inflater.inflate(R.layout.alert_nopermission, null);
          builder.setView(view);
          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              finish();
            }
          });
          TextView web = (TextView)view.findViewById(R.id.privacy_policy);
          web.setMovementMethod(LinkMovementMethod.getInstance());
          AlertDialog tour = builder.create();
          tour.show();
        } else {
          // Denied with no rationale due: OK requests once more, opens this app's details page in
          // system settings, and finishes the activity.
          AlertDialog.Builder builder = new AlertDialog.Builder(this);
          builder.setTitle(R.string.alert_permission);
          LayoutInflater inflater = LayoutInflater.from(this);
          View view = inflater.inflate(R.layout.alert_requestpermission, null);
          builder.setView(view);
          builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ActivityCompat.requestPermissions(MainActivity.this,
                  requiredPermissions,
                  permissionRequestCode);
              // アプリ情報の設定画面を開く
              Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
              intent.setData(Uri.fromParts("package", getPackageName(), null));
              startActivity(intent);
              finish();
            }
          });
          TextView web = (TextView)view.findViewById(R.id.privacy_policy);
          web.setMovementMethod(LinkMovementMethod.getInstance());
          AlertDialog tour = builder.create();
          tour.show();
        }
      } else
        recreate();
    } else
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (checkingPermissions)
      return;
    loadTournaments();
  }

  /**
   * Returns true only when every required permission needs a rationale, since one false result
   * makes it false; with an empty array it returns true.
   */
  public final Boolean shouldShowRationale() {
    boolean status = true;
    for (String permission : requiredPermissions)
      if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
        status = false;
    return status;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.menu_new_tournament: {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.dialogtitle_add_tournament);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_addmatch, null);
        final NumberPicker numPicker =
            (NumberPicker) view.findViewById(R.id.numpicker_level);
        final TextView hint = (TextView) view.findViewById(R.id.textView_hint);
        // Levels 1 to 7 match 2 to 128 teams through 2 to the power of the level; the default 3
        // shows 8 in the hint, and the change listener receives the hint view.
        numPicker.setMinValue(1);
        numPicker.setMaxValue(7);
        numPicker.setValue(3);
        hint.setText(String.format(getString(R.string.dialoghint_teamnum),
            (int) Math.pow(2, numPicker.getValue())));
        numPicker.setOnValueChangedListener(
            new TeamCountPickerListener(this, hint));
        builder.setView(view);
        builder.setOnCancelListener(null);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setPositiveButton(R.string.ok,
            new PickerConfirmListener(this, numPicker));
        AlertDialog dialog2 = builder.create();
        dialog2.show();
        return true;
      }
      case R.id.menu_generate: {
        // Started without a stream extra, so the generator opens the image picker at once.
        Intent intent = new Intent(this,
            GeneratorActivity.class);
        startActivity(intent);
        return true;
      }
      case R.id.menu_appinfo: {
        AlertDialog.Builder appInfoBuilder =
            new AlertDialog.Builder(this);
        appInfoBuilder.setTitle(R.string.action_appinfo);
        LayoutInflater inflater = LayoutInflater.from(this);
        View appInfoView = inflater.inflate(R.layout.dialog_appinfo, null);
        PackageManager pm = getPackageManager();
        try {
          PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
          TextView appver = (TextView)appInfoView.findViewById(R.id.application_version);
          String ver = appver.getText().toString();
          // The version name is appended, after a space, to the label text the layout already
          // holds; if the package lookup fails, the label stays as it is and only the stack trace
          // is printed.
          appver.setText(String.format("%s %s", ver,
              packageInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }
        appInfoBuilder.setView(appInfoView);
        appInfoBuilder.setPositiveButton(R.string.ok,
            new NoOpClickListener(this));
        TextView manual_link = (TextView)appInfoView.findViewById(R.id.appinfo_manual_link);
        manual_link.setMovementMethod(LinkMovementMethod.getInstance());
        TextView web = (TextView)appInfoView.findViewById(R.id.privacy_policy);
        web.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog tour = appInfoBuilder.create();
        tour.show();
        return true;
      }
    }

    return super.onOptionsItemSelected(item);
  }

  public static class PlaceholderFragment extends Fragment {

    public PlaceholderFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      View rootView = inflater.inflate(R.layout.fragment_main,
          container, false);
      return rootView;
    }
  }

  /*
    ローカルファイルに保存されているトーナメントの名前を読み出し、
    リストに表示する
  */
  public void loadTournaments() {
    // Returns early if the list view is absent or the files directory can't be listed. Each file
    // whose name starts with tour and ends with .xml is parsed, and files that fail to parse or
    // lack a tournament name are left out.
    ListView listView = (ListView)findViewById(R.id.tournamentlist);
    if (listView == null)
      return;
    File dir = getFilesDir();
    final String name_tag = "title";
    final String file_tag = "filename";
    // そのディレクトリにあるファイルをファイルリストを取得
    File[] files = dir.listFiles();
    if (files == null) return;
    String filename;
    String tournamentname;
    // 相当するパターンのファイルの名前だけを読み込む
    ArrayList<Map<String, String>> tournamentList
        = new ArrayList<Map<String, String>>();
    for (File file : files) {
      tournamentname = null;
      filename = file.getName();
      if (file.isFile() &&
          filename.startsWith("tour") &&
          filename.endsWith(".xml")) {
        // ファイル名から、トーナメント名を取得
        Context context = getApplicationContext();
        try (InputStream in = context.openFileInput(filename);
            BufferedReader reader = new BufferedReader(
              new InputStreamReader(in, "UTF-8"))) {
          XmlPullParser parser = Xml.newPullParser();
          parser.setInput(reader);
          // The current event is read first and the loop breaks on END_DOCUMENT before calling
          // next. If several tournament tags appear, the last name read wins.
          while (true) {
            int event = parser.getEventType();
            String tag = parser.getName();
            if (event == XmlPullParser.START_TAG) {
              if (tag.equals("tournament")) {
                tournamentname =
                    parser.getAttributeValue(null, "name");
              } else if (tag.equals("match")) {
                // 何も読み込まない
              } else if (tag.equals("team")) {
                // 何も読み込まない
              }
            }
            if (event == XmlPullParser.END_DOCUMENT) break;
            parser.next();
          }
        } catch (IOException e) {
          e.printStackTrace();
          tournamentname = null;
        } catch (XmlPullParserException e) {
          e.printStackTrace();
          tournamentname = null;
        }
        if (tournamentname != null) {
          HashMap<String, String> item
              = new HashMap<String, String>();
          item.put(name_tag, tournamentname);
          item.put(file_tag, filename);
          tournamentList.add(item);
        }
      }
    }
    // Sorted before the adapter and both listeners get it, so a clicked position indexes the same
    // map in each.
    Collections.sort(tournamentList, new TitleComparator(this));
    // The title and filename values of each map fill the two text views of a row.
    SimpleAdapter adapter = new SimpleAdapter(this, tournamentList,
        R.layout.tournamentlistitem,
        new String[]{
            name_tag, file_tag}, new int[]{R.id.tournamenttitle,
            R.id.tournamentfilename});
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(
        new TournamentItemClickListener(this, tournamentList));
    listView.setOnItemLongClickListener(
        new TournamentItemLongClickListener(this, tournamentList));
  }

  /**
   * Builds a fresh bracket for size into a layout and saves it with the localized default name
   * under the name nextXmlFileName gives. It then refreshes the list and opens the new file by
   * openMode: 0 opens the tournament screen, 1 the match order list, and any other value nothing.
   */
  public static void createTournament(MainActivity activity, int size) {
    TournamentStorage storage = new TournamentStorage(activity);
    String filename = storage.nextXmlFileName();
    String label = activity.getString(R.string.format_tournamentname);
    LinearLayout layout = new LinearLayout(activity);
    // 新しいトーナメントのチームは Team 1 から数える
    BracketBuilder.teamCounter = 0;
    BracketBuilder.addBracketLevel(layout, size, 0, null);
    storage.saveTournament(filename, label, layout);
    storage.context = null;
    // The list is reloaded before the new screen opens, so the new entry is there on return.
    activity.loadTournaments();
    if (activity.openMode == 0)
      activity.openTournament(filename);
    else if (activity.openMode == 1)
      activity.openMatchOrders(filename);
  }

  /**
   * The file name travels in the intent extras under the key filename; openMatchOrders does the
   * same for the match order list.
   */
  public final void openTournament(String filename) {
    Bundle bundle = new Bundle();
    bundle.putString("filename", filename);
    Intent intent = new Intent(getApplicationContext(),
        TournamentActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  public final void openMatchOrders(String filename) {
    Bundle bundle = new Bundle();
    bundle.putString("filename", filename);
    Intent intent = new Intent(getApplicationContext(),
        MatchOrderListActivity.class);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Read by createTournament: 0, the default, opens the tournament screen and 1 opens the match
   * order list.
   */
  public int openMode = 0;
}
