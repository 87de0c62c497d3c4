/*
 * Saves a tournament bracket as an XML file in the app's private files directory, and loads it
 * back. Team pictures are stored as JPEG files in a sibling directory named after that file
 * without its extension. Writing keeps state across calls: beginDocument opens output and
 * serializer and writes the root tournament tag, writeMatch walks a BracketView tree and emits
 * nested match and team elements, and closeWriter ends the document and clears both fields, so the
 * calls must come in that order on one instance. saveTournament chains them. Loading rebuilds
 * BracketView and team views under a LinearLayout by tracking the current parent as tags open and
 * close, and errors are printed rather than thrown.
 */
package app.tournament.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import jp.gr.java_conf.jiraiya.tournament.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TournamentStorage {
	public Context context;
	/**
	 * Set by beginDocument and reset to null by closeWriter. The tag methods use serializer, so
	 * calling them outside that window throws NullPointerException.
	 */
	public OutputStream output;
	public XmlSerializer serializer;

	/**
	 * The root tag is closed in its own try, so a failure there still lets the document be ended,
	 * flushed and the stream closed.
	 */
	public void closeWriter() {
		try {
			serializer.endTag(null, "tournament");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			serializer.endDocument();
			serializer.flush();
			output.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		serializer = null;
		output = null;
	}

	public TournamentStorage(Context context) {
		this.context = context;
	}

	/**
	 * Deletes depth-first, children before the directory itself, because File.delete does not
	 * remove a non-empty directory. A null listing from listFiles is skipped.
	 */
	public final void deleteRecursively(File file) {
		if (!file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
		}
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File f : files) {
					deleteRecursively(f);
				}
			}
			file.delete();
		}
	}

	/**
	 * Closes the innermost open match element and must pair with an earlier startMatch.
	 */
	public void endMatch() {
		try {
			serializer.endTag(null, "match");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void endTeam() {
		try {
			serializer.endTag(null, "team");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first name for index 0 to 9999 with no file under files/<name without
	 * extension>.files/, where saveBitmap puts the pictures.
	 * If all 10000 exist, the name for 9999 comes back even though it exists.
	 */
	public String nextImageFileName(String tournamentFileName) {
		String basePath = context.getFilesDir().getAbsolutePath();
		String fileName = null;
		for (int i = 0 ; i < 10000 ; ++i) {
			fileName = String.format(context.getString(R.string.format_imgfilename), i);
			File file = new File(basePath + "/" + stripExtension(tournamentFileName) + ".files/" + fileName);
			if (!file.exists()) {
				break;
			}
		}
		return fileName;
	}

	/**
	 * Runs the same search as nextImageFileName but directly in the files directory. It returns
	 * the first formatted name for 0 to 9999 that has no file, or the name for 9999 if all of them
	 * exist.
	 */
	public String nextXmlFileName() {
		String basePath = context.getFilesDir().getAbsolutePath();
		String fileName = null;
		for (int i = 0 ; i < 10000 ; ++i) {
			fileName = String.format(context.getString(R.string.format_xmlfilename), i);
			File file = new File(basePath + "/" + fileName);
			if (!file.exists()) {
				break;
			}
		}
		return fileName;
	}

	/**
	 * Cuts at the last dot: "cup.xml" gives "cup" and "a.b.xml" gives "a.b". A name with no dot
	 * comes back unchanged, and ".xml" gives an empty string.
	 */
	public final String stripExtension (String tournamentFileName) {
		int index = tournamentFileName.lastIndexOf(".");
		if (index >= 0) {
		    return tournamentFileName.substring(0, index);
		}
		return tournamentFileName;
	}

	/**
	 * Builds a file URI for the same path saveBitmap writes to, without checking that the file
	 * exists.
	 */
	public Uri getImageUri(String tournamentFileName, String imageFileName) {
		String tournamentPath = context.getFilesDir().getAbsolutePath() + "/" + stripExtension(tournamentFileName) + ".files";
		String path = tournamentPath + "/" + imageFileName;
		return Uri.fromFile(new File(path));
	}

	public void beginDocument(String tournamentFileName, String tournamentName) {
		try {
			// MODE_PRIVATE without MODE_APPEND replaces any earlier content of the file.
			output = context.openFileOutput(tournamentFileName, Context.MODE_PRIVATE);
			Writer writer = new BufferedWriter(new OutputStreamWriter(output));
			serializer = Xml.newSerializer();
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
			startTournament(tournamentName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the whole file event by event and keeps the name attribute of the last tournament
	 * start tag it sees. It returns null if the file cannot be read or parsed, or if the root has
	 * no name.
	 */
	public String readTournamentName(String tournamentFileName) {
		String tournamentName = null;
		int eventType;
		try (InputStream input = context.openFileInput(tournamentFileName);
				Reader reader = new BufferedReader(new InputStreamReader(input,"UTF-8"))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);

			while(true){
				eventType = parser.getEventType();
				// getName is null for non-tag events, but it is only dereferenced under START_TAG.
				String tagName =parser.getName();
				switch(eventType){
				    case XmlPullParser.START_TAG:
						if (tagName.equals("tournament")) {
							tournamentName = parser.getAttributeValue(null, "name");
							break;
						}
						if (tagName.equals("match")) {
							break;
						}
						if (tagName.equals("team")) {
							break;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						return tournamentName;
				}
				// The parser advances after the switch, so END_DOCUMENT is met on the next pass,
				// which returns.
				parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Appends views to tournamentLayout while walking the file. parentView starts at the layout,
	 * and each match start tag adds a BracketView to the current parent and descends into it. Each
	 * match end tag climbs back up. Teams become children of whichever parent is current.
	 */
	public void loadTournament(String fileName, LinearLayout tournamentLayout) {

		int eventType;
		// Numbers teams saved with neither a name nor an image: the first such team gets 1, the
		// second 2.
		int unknownTeam = 0;
		try (InputStream input = context.openFileInput(fileName);
				Reader reader = new BufferedReader(new InputStreamReader(input,"UTF-8"))) {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(reader);

			View parentView = tournamentLayout;
			while(true){
				eventType = parser.getEventType();
				String tagName =parser.getName();
				switch(eventType){
					case XmlPullParser.START_TAG:
						if (tagName.equals("tournament")) {
							String tournamentName = parser.getAttributeValue(null, "name");
							if (tournamentName == null)
								tournamentName = context.getString(R.string.format_tournamentname);
							break;
						}
						if (tagName.equals("match")) {

							BracketView bracketView = new BracketView(parentView.getContext());
							((LinearLayout)parentView).addView(bracketView, ((LinearLayout)parentView).getChildCount());
							String winner = parser.getAttributeValue(null, "winner");
							if (winner != null) {
								// A non-numeric winner makes parseInt throw NumberFormatException,
								// which is not among the exceptions caught below.
								bracketView.setWinner(Integer.parseInt(winner));
							}
							parentView = bracketView;
							break;
						}
						if (tagName.equals("team")) {
							String teamName = parser.getAttributeValue(null, "name");
							String imgurl = parser.getAttributeValue(null, "image");
							// A name takes precedence: when both attributes are present, only a
							// text entry is created.
							if (teamName != null) {
								TextView tv = new TextView(parentView.getContext());
								((LinearLayout)parentView).addView(tv, ((LinearLayout)parentView).getChildCount());
								tv.setText(teamName);
								break;
							}
							if (imgurl != null) {
								// The attribute is parsed as a URI and read through the content
								// resolver, so file and content URIs are both accepted.
								InputStream in = context.getContentResolver().openInputStream(Uri.parse(imgurl));
								if (in != null) {
									Bitmap bmp = BitmapFactory.decodeStream(in);
									in.close();
									TeamImageView teamImageView = new TeamImageView(parentView.getContext());
									((LinearLayout)parentView).addView(teamImageView, ((LinearLayout)parentView).getChildCount());
									teamImageView.setImageBitmap(bmp);
									teamImageView.setURI(imgurl);
									break;
								}
								// A null stream adds no view, so that team is left out of the
								// match.
								break;
							} else {
								TextView tv = new TextView(parentView.getContext());
								((LinearLayout)parentView).addView(tv, ((LinearLayout)parentView).getChildCount());
								// For example, the third unnamed team without an image gets the
								// format string applied to 3.
								tv.setText(String.format(context.getString(R.string.format_teamname), ++unknownTeam));
							}
							break;
						}
						break;
					case XmlPullParser.END_DOCUMENT:
						// unbalanced match tags: discard what was built
						if (parentView.getClass() != LinearLayout.class) {
							tournamentLayout.removeAllViews();
						}
						return;
					case XmlPullParser.END_TAG:
						if (tagName.equals("tournament")) {
							// A tournament end tag while still inside a match also means the tags
							// are unbalanced, so the partial bracket is cleared.
							if (parentView.getClass() != LinearLayout.class) {
								tournamentLayout.removeAllViews();
								return;
							}
							break;
						}
						if (tagName.equals("match")) {
							View view = (View)parentView.getParent();

							// parentView moves up only when the parent is exactly a LinearLayout
							// or a BracketView; otherwise it stays where it is.
							if(view != null &&(view.getClass() == LinearLayout.class || view.getClass() == BracketView.class)) {
								parentView = view;
							}
							break;
						}
						if (tagName.equals("team")) {
							break;
						}
						break;

				}
				parser.next();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates the tournament's .files directory if needed and writes the bitmap there as a JPEG at
	 * quality 100. Exceptions are caught and dropped, and the stream is closed in finally whenever
	 * it was opened.
	 */
	public void saveBitmap(String tournamentFileName, String imageFileName, Bitmap bitmap) {
		String tournamentPath = context.getFilesDir().getAbsolutePath() + "/" + stripExtension(tournamentFileName) + ".files";
		File dir = new File(tournamentPath);
		if(!dir.exists()){
			dir.mkdirs();
		}
		String path = tournamentPath + "/" + imageFileName;
		OutputStream output = null;
		try{
		    output = new FileOutputStream(path);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
		} catch(Exception e){
		} finally{
			if(output != null) {
				try{
					output.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * A null argument leaves its attribute out. loadTournament reads a missing winner as none and
	 * skips setWinner.
	 */
	public void startMatch(String matchNumber, String winner) {
		try {
			serializer.startTag(null, "match");
			if (matchNumber != null) {
				serializer.attribute(null, "number", matchNumber);
			}
			if (winner != null) {
				serializer.attribute(null, "winner", winner);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Either attribute may be null and is then omitted. With both omitted, loadTournament later
	 * shows a numbered placeholder name.
	 */
	public void startTeam(String teamName, String bitmapPath) {
		try {
			serializer.startTag(null, "team");
			if (teamName != null) {
				serializer.attribute(null, "name", teamName);
			}
			if (bitmapPath != null) {
				serializer.attribute(null, "image", bitmapPath);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void startTournament(String tournamentName) {
		try {
			serializer.startTag(null, "tournament");
			if (tournamentName != null) {
				serializer.attribute(null, "name", tournamentName);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes one match element and recurses into child BracketViews, so the XML nesting mirrors
	 * the view nesting. A negative winner counts as none and is not written.
	 */
	public final void writeMatch(BracketView bracket) {
		String matchNumber = String.valueOf(bracket.getMatchNumber());
		int winner = bracket.getWinner();
		String winnerString = null;
		if (winner >= 0) {
			winnerString = String.valueOf(winner);
		}
		startMatch(matchNumber, winnerString);
		BracketView childMatch = null;
		for (int i = 0 ; i < bracket.getChildCount(); ++i) {
			View view = bracket.getChildAt(i);
			if (view == null) {
				continue;
			}
			// The class must match exactly, so a BracketView subclass would be written as a team
			// entry instead.
			if (view.getClass() == BracketView.class) {
				childMatch = (BracketView)view;
				writeMatch(childMatch);
				continue;
			}
			String teamname = null;
			String imageURI = null;
			if (view instanceof TextView) {
				teamname = ((TextView)view).getText().toString();
			}
			if (view instanceof TeamImageView) {
				imageURI = ((TeamImageView)view).getURI();
			}
			// A child that is neither a TextView nor a TeamImageView still produces an empty team
			// element with no attributes.
			startTeam(teamname, imageURI);
			endTeam();
		}
		endMatch();
	}

	/**
	 * Only the layout's first child is written, and only if it is exactly a BracketView. Otherwise
	 * the file holds an empty tournament element carrying just the name.
	 */
	public void saveTournament(String tournamentFileName, String tournamentName, LinearLayout tournamentLayout) {
		beginDocument(tournamentFileName, tournamentName);
		View topMatchView = tournamentLayout.getChildAt(0);
		BracketView topMatch = null;
		if (topMatchView != null && topMatchView.getClass() == BracketView.class) {
			topMatch = (BracketView)topMatchView;
			writeMatch(topMatch);
		}
		closeWriter();
	}
}
