/*
 * Turns a bitmap of drawn lines into a tree of junctions and line ends, starting from the pointer
 * placed on it, and then shows and exports that tree. traceTask cleans the TileSolver buffer down
 * to black and white, passes it to the solver and calls traceLinks. traceLinks walks the line in
 * the view's pixels, records junctions as redPoints and dead ends as bluePoints, and joins them
 * with one Link per red point. traceTask then gives each blue point a boundary rect and posts
 * message 0 to uiHandler, which closes the progress dialog and drops the work pixels. onDraw
 * paints the result through the image matrix, and saveLinkSegments writes it from a given red
 * point as nested matches whose teams carry an image cropped from each rect. traceTask expects
 * buffer to be set; without a placed pointer it only flags needsBasePoint.
 */
package app.tournament.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import jp.gr.java_conf.jiraiya.tournament.R;

/**
 * Extends the pointer view so that the pointer's position and size choose where tracing starts and
 * how wide its first search ring is.
 */
public class PixelTraceView extends DraggablePointerView {

    /**
     * One node of the traced tree, kept at the same index as its red point in redPoints. A child
     * slot indexes redPoints when its IsRed flag is set and bluePoints otherwise; -1 marks an
     * empty slot.
     */
    public static class Link {
        /**
         * -1 until the second walk in traceLinks first reaches this red point; then -2 if no red
         * point was reached before it (the root, which onDraw joins to anchor), otherwise the
         * index of the red point that became its parent.
         */
        public int state = -1;
        public boolean startIsRed = false, endIsRed = false;
        /**
         * The start slot fills first and the end slot second, in the order the second walk meets
         * the children.
         */
        public int startIndex = -1, endIndex = -1;
    }

    public Paint paint = new Paint();

    /**
     * Row-major ARGB with width * height entries. traceLinks writes visit marks into it, and
     * traceTask afterwards restores it to plain black and white.
     */
    public int[] pixels;
    /**
     * fileCounter is never reset here and grows by one per saved image, so successive saves get
     * distinct numbers in their file names.
     */
    public int width, height, fileCounter;
    public String outputFileName;

    /**
     * These lists are null until traceLinks builds them; links has one entry per red point, and
     * boundaryRects, once filled by traceTask, one per blue point, each in the same order.
     */
    public ArrayList<Link> links = null;
    public ArrayList<Point> redPoints = null, bluePoints = null;
    public ArrayList<Rect> boundaryRects = null;
    /**
     * The dead end found inside the pointer's square during the first walk; onDraw joins it to the
     * root red point with a line.
     */
    public Point anchor = null;

    /**
     * Reused by onDraw to map each boundary rect into view coordinates; only the setImage methods
     * create it.
     */
    public RectF scratchRect;
    public boolean smoothing = false;

    /**
     * Set when no start can be found on the line, or when the walk reaches a line end before any
     * junction; uiHandler then drops the results and asks the user to place the base point.
     */
    public boolean needsBasePoint;
    public String title = "";
    /**
     * Radius of the search ring traceLinks finally uses: it starts at the pointer's actual size
     * and shrinks until the ring crosses at most one line, never below 2. The square that decides
     * the anchor uses the same value.
     */
    public int pointerSize;

    /**
     * One of eight single-pixel steps in screen coordinates, where y grows downward: 0 up, 1
     * up-left, 2 left, 3 down-left, 4 down, 5 down-right, 6 right, 7 up-right. Adding to a heading
     * turns it counter-clockwise as seen on screen.
     */
    @SuppressLint("RtlHardcoded")
    public static class Heading {
        public int heading;
        
        /**
         * Starts from source turned by y steps, wrapped into 0..7; for example, heading 7 turned
         * by 3 gives 10, which wraps to 2, left.
         */
        public Heading(Heading source, int y) {
            setHeading(source.heading + y);
        }
        public Heading() {
            heading = 0;
        }
        public Heading(int y) {
            setHeading(y);
        }
        /**
         * Returns a new point one pixel from source in this heading and leaves source untouched.
         * The heading is wrapped again here because the public field can be set without going
         * through setHeading.
         */
        public Point step(Point source) {
            Point spot = new Point(source);
            int l = heading;
            while (l < 0) { l += 8; }
            while (l >= 8) { l -= 8; }
            switch (l) {
                case 0: --spot.y; break;
                case 1: --spot.x; --spot.y; break;
                case 2: --spot.x; break;
                case 3: --spot.x; ++spot.y; break;
                case 4: ++spot.y; break;
                case 5: ++spot.x; ++spot.y; break;
                case 6: ++spot.x; break;
                case 7: ++spot.x; --spot.y; break;
            }
            return spot;
        }
        /**
         * Wraps any int into 0..7 by whole turns, so -3 becomes 5. The loops take one pass per
         * turn, so very large values cost many passes.
         */
        public void setHeading(int l) {
            while (l < 0) { l += 8; }
            while (l >= 8) { l -= 8; }
            heading = l;
        }
    };

    /**
     * View whose bitmap receives this view's pixels when uiHandler gets message 1; its drawable is
     * cast to BitmapDrawable.
     */
    public PixelTraceView sourceView;

    /**
     * Work image that traceTask processes in place; uiHandler sets it to null when a run ends, so
     * it has to be set again before the next run.
     */
    public TileSolver buffer;

    /**
     * Checked between the stages of traceLinks and at the end of traceTask; when it is set, all
     * traced results are thrown away.
     */
    public boolean cancelled;

    /**
     * Progress dialog that message 0 dismisses; dialogContext is the activity the base-point alert
     * is built on.
     */
    public AlertDialog dialog;
    public AppCompatActivity dialogContext;

    /**
     * A closed ring of offsets around a center, walked by index with wrap-around; scanRing uses it
     * to find where lines cross the ring.
     */
    public static class RingOffsets {
        public ArrayList<Point> offsets = null;
        public int index = 0;

        /**
         * type 1 is the border of a square of half-side size, type 2 a diamond, and type 3 a
         * circle of radius size. Any other type leaves offsets null, and such a ring cannot be
         * probed.
         */
        public RingOffsets(int type, int size) {
            // Four sides of 2 * size points each, going clockwise on screen from the top-left
            // corner; for size 1 the ring is (-1,-1), (0,-1), (1,-1), (1,0), (1,1), (0,1), (-1,1),
            // (-1,0).
            if (type == 1) {
                offsets = new ArrayList<Point>();
                for (int i = 0; i < size * 2; ++i) {
                    offsets.add(new Point(-size + i, -size));
                }
                for (int i = 0; i < size * 2; ++i) {
                    offsets.add(new Point(size, -size + i));
                }
                for (int i = 0; i < size * 2; ++i) {
                    offsets.add(new Point(size - i, size));
                }
                for (int i = 0; i < size * 2; ++i) {
                    offsets.add(new Point(-size, size - i));
                }
            }
            else if (type == 2) {
                // Four diagonal edges of size points each, 4 * size in all, starting at the top
                // point (0, -size) and going clockwise on screen.
                offsets = new ArrayList<Point>();
                for (int i = 0; i < size; ++i) {
                    offsets.add(new Point(i, -size + i));
                }
                for (int i = 0; i < size; ++i) {
                    offsets.add(new Point(size - i, i));
                }
                for (int i = 0; i < size; ++i) {
                    offsets.add(new Point(-i, size - i));
                }
                for (int i = 0; i < size; ++i) {
                    offsets.add(new Point(-size + i, -i));
                }
            }
            else if (type == 3) {
                // Builds one eighth of a circle, from the top point (0, -size) toward the
                // upper-right diagonal, and then mirrors and turns it into the full circle.
                offsets = new ArrayList<Point>();
                
                int cx0 = 0, cy0 = 0;
                for (int cx = 0; cx <= size; ++cx) {
                    int cy = (int)Math.round(Math.sqrt((double)size * (double)size - (double)cx * (double)cx));
                    
                    // Once the rounded height drops below cx, the octant has passed the diagonal,
                    // so the diagonal point (cx, -cx) closes it.
                    if (cy < cx) {
                        offsets.add(new Point(cx, -cx));
                        break;
                    }
                    
                    // When both coordinates change from the previous point, the corner (cx, -cy0)
                    // is inserted first, so consecutive offsets always differ by one step along a
                    // single axis.
                    if (cx > 0 && cx != cx0 && cy != cy0) {
                        offsets.add(new Point(cx, -cy0));
                    }
                    offsets.add(new Point(cx, -cy));
                    if (cy > cx) {
                        cx0 = cx;
                        cy0 = cy;
                    }
                    else break;
                }
                
                // clen is the octant's length in steps. Worked for size 2: the octant is (0,-2),
                // (1,-2), (2,-2), so clen is 2; the mirror adds (2,-1), a quarter turn adds (2,0),
                // (2,1), (2,2), (1,2), and a half turn adds the remaining eight, giving 8 * clen =
                // 16 offsets, clockwise from the top.
                int clen = offsets.size() - 1;
                
                // Reflects the octant across the diagonal in reverse order, so the ring stays
                // continuous, which completes the upper-right quarter of 2 * clen points.
                for (int i = clen - 1; i > 0; --i) {
                    offsets.add(new Point(-offsets.get(i).y,
                            -offsets.get(i).x));
                }
                // (-y, x) turns each point a quarter turn clockwise on screen, which appends the
                // lower-right quarter after the upper-right one.
                for (int i = 0; i < clen * 2; ++i) {
                    offsets.add(new Point(-offsets.get(i).y,
                            offsets.get(i).x));
                }
                // A half turn of the first half closes the circle through the lower-left and
                // upper-left quarters.
                for (int i = 0; i < clen * 4; ++i) {
                    offsets.add(new Point(-offsets.get(i).x,
                            -offsets.get(i).y));
                }
            }
        }

        /**
         * Brings any index into 0..size-1 by whole laps, so -1 maps to the last offset; it needs a
         * non-empty offsets list.
         */
        public final int wrapIndex(int value) {
            while (value < 0) {
                value += offsets.size();
            }
            while (value >= offsets.size()) {
                value -= offsets.size();
            }
            return value;
        }
        public void advance(int value) {
            index = wrapIndex(index + value);
        }
    }

    /**
     * Reads the pixel at center plus the current offset. Points off the image read as white, so a
     * ring near the edge sees background there.
     */
    public final int probe(RingOffsets ring, Point center) {
        Point spot = new Point(center);
        Point spot0 = ring.offsets.get(ring.wrapIndex(ring.index));
        spot.offset(spot0.x, spot0.y);
        return colorAt(spot);
    }
    
    /**
     * Counts the black runs on the ring around center, each being a place where a line crosses it,
     * and, when endpoints is given, adds the image point of each run's first black offset. A ring
     * that is all white or all black gives 0. The ring's index is moved by the scan and left where
     * the scan ended.
     */
    public final int scanRing(RingOffsets ring, Point center, ArrayList<Point> endpoints) {
        int count = 0;
        // Skips a black run that straddles index 0, so counting starts on a non-black offset; if
        // the whole ring is black, the index comes back to 0 and stops there.
        ring.index = ring.wrapIndex(0);
        while (probe(ring, center) == Color.BLACK) {
            ring.advance(1);
            if (ring.index == 0) {
                break;
            }
        }
        // Every later loop stops on returning to start, so each offset is visited once per lap.
        int start = ring.index;
        int last = start;
        while (true) {
            //EXTERIOR
            while (probe(ring, center) != Color.BLACK) {
                ring.advance(1);
                if (ring.index == start) {
                    break;
                }
            }
            // last is the first black offset after a white stretch; coming back to start here
            // means no black is left.
            last = ring.index;
            if (last == start) {
                break;
            }

            //INTERIOR
            while (probe(ring, center) == Color.BLACK) {
                ring.advance(1);
                if (ring.index == start) {
                    break;
                }
            }

            // Once the black run has ended, its first offset is recorded as the crossing. For
            // example, a ring crossed by one line two pixels thick holds a single run of about two
            // offsets, so the count is 1.
            if (probe(ring, center) != Color.BLACK) {
                if (endpoints != null) {
                    Point point = new Point(center);
                    Point spot = ring.offsets.get(ring.wrapIndex(last));
                    point.offset(spot.x, spot.y);
                    endpoints.add(point);
                }
                ++count;
            }

            if (ring.index == start) {
                break;
            }
        }
        return count;
    }

	/**
	 * Shrinks one side of rect toward the drawing while keeping an 8-pixel margin: dir 0 moves the
	 * bottom up, 2 moves the right edge left, 4 moves the top down and 6 moves the left edge
	 * right. The rect is first clamped inside the image, and a side stops once the rect's length
	 * along that axis would drop to its size across it.
	 */
	public final void extendRect(Rect rect, int dir) {
        int l, x, y;
        boolean b;

        rect.left = Math.min(Math.max(0, rect.left), width - 1);
        rect.right = Math.min(Math.max(0, rect.right), width - 1);
        rect.top = Math.min(Math.max(0, rect.top), height - 1);
        rect.bottom = Math.min(Math.max(0, rect.bottom), height - 1);

        if (dir == 0) {
            // Worked: top 200, width 60, bottom clamped to 799, and ink first met on row 500. y
            // starts at 791 and steps up; at y 501 the row just above the edge, 500, is not white,
            // so the bottom becomes 509. With no ink at all, the bottom stops at top + width, 260.
            l = rect.width();

            y = rect.bottom - 8;
            while (true) {
                rect.bottom = y;
                if (y <= rect.top + l) {
                    break;
                }

                b = false;
                for (x = rect.left; x < rect.right; ++x) {
                    if (pixelAt(x, rect.bottom - 1) != Color.WHITE) {
                        b = true;
                        break;
                    }
                }

                if (b) {
                    // Backs off 8 pixels past the ink so the rect keeps a margin, but never past
                    // the last row.
                    rect.bottom = Math.min(rect.bottom + 8, height - 1);
                    break;
                }

                --y;
            }
        }
        else if (dir == 2) {
            // Same as dir 0 for the right edge, with the rect's height as the smallest allowed
            // width.
            l = rect.height();

            x = rect.right - 8;
            while (true) {
                rect.right = x;
                if (x <= rect.left + l) {
                    break;
                }

                b = false;
                for (y = rect.top; y < rect.bottom; ++y) {
                    if (pixelAt(rect.right - 1, y) != Color.WHITE) {
                        b = true;
                        break;
                    }
                }

                if (b) {
                    rect.right = Math.min(rect.right + 8, width - 1);
                    break;
                }

                --x;
            }
        }
        else if (dir == 4) {
            // Starts 8 below the top; if the first row scanned already holds ink, the 8 are given
            // back and the top stays where it was.
            l = rect.width();

            rect.top += 8;
            while (rect.top < rect.bottom - l) {
                b = false;
                for (x = rect.left; x < rect.right; ++x) {
                    if (pixelAt(x, rect.top) != Color.WHITE) {
                        b = true;
                        break;
                    }
                }

                if (b) {
                    rect.top = Math.max(rect.top - 8, 0);
                    break;
                }

                ++rect.top;
            }
        }
        else if (dir == 6) {
            // Same as dir 4 for the left edge, with the rect's height as the smallest allowed
            // width.
            l = rect.height();
            
            rect.left += 8;
            while (rect.left < rect.right - l) {
                b = false;
                for (y = rect.top; y < rect.bottom; ++y) {
                    if (pixelAt(rect.left, y) != Color.WHITE) {
                        b = true;
                        break;
                    }
                }
                
                if (b) {
                    rect.left = Math.max(rect.left - 8, 0);
                    break;
                }
                
                ++rect.left;
            }
        }
    }

    /**
     * Returns the side of blue point blueIndex, away from its red point, where its rect goes: 0
     * below, 2 right, 4 above, 6 left. It uses the first link that ends at blueIndex. dir 0 decides
     * from the link's shape, dir 1 allows only left or right, and dir 2 only above or below. The
     * result is 0 when no link ends at blueIndex, or, for dir 0, when no such link crosses its red
     * point straight across.
     */
    public final int findDirection(int blueIndex, int dir) {
        if (dir == 0) {
            for (int i = 0; i < links.size(); ++i) {
                Link link = links.get(i);
                // Skips links that hold blueIndex as a blue child in neither slot.
                if ((link.startIsRed || blueIndex != link.startIndex) &&
                        (link.endIsRed || blueIndex != link.endIndex)) {
                    continue;
                }
                
                // A link's index is also its red point's index, so this is the junction the blue
                // point hangs from; an empty slot falls back to the center, or to the start.
                Point center = redPoints.get(i);
                Point start = link.startIndex >= 0 ?
                        (link.startIsRed ? redPoints : bluePoints).get(link.startIndex) : center;
                Point end = link.endIndex >= 0 ?
                        (link.endIsRed ? redPoints : bluePoints).get(link.endIndex) : start;
                
                // the link passes horizontally through the center
                if ((start.x < center.x - 5 && center.x + 5 < end.x) ||
                        (start.x > center.x + 5 && center.x - 5 > end.x)) {
                    if (start.y < center.y + 5 && end.y < center.y + 5) {
                        return 4;
                    }
                    else if (start.y > center.y - 5 && end.y > center.y - 5) {
                        return 0;
                    }
                    else {
                        // The ends lie on both sides vertically, so the blue point's own side of
                        // the center decides: left gives 6, right gives 2.
                        Point spot = bluePoints.get(blueIndex);
                        if (spot.x < center.x) {
                            return 6;
                        }
                        else {
                            return 2;
                        }
                    }
                }
                // the link passes vertically through the center
                else if ((start.y < center.y - 5 && center.y + 5 < end.y) ||
                        (start.y > center.y + 5 && center.y - 5 > end.y)) {
                    if (start.x < center.x + 5 && end.x < center.x + 5) {
                        return 6;
                    }
                    else if (start.x > center.x - 5 && end.x > center.x - 5) {
                        return 2;
                    }
                    else {
                        // The ends lie on both sides horizontally, so the blue point's own side
                        // decides: above gives 4, otherwise 0.
                        Point spot = bluePoints.get(blueIndex);
                        if (spot.y < center.y) {
                            return 4;
                        }
                        else {
                            return 0;
                        }
                    }
                }
            }
        }
        else if (dir == 1) {
            // Only the first matching link is used, and the answer is the blue point's side of its
            // junction: left 6, otherwise 2.
            for (int i = 0; i < links.size(); ++i) {
                Link link = links.get(i);
                if ((link.startIsRed || blueIndex != link.startIndex) &&
                        (link.endIsRed || blueIndex != link.endIndex)) {
                    continue;
                }
                
                Point center = redPoints.get(i);
                
                Point spot = bluePoints.get(blueIndex);
                if (spot.x < center.x) {
                    return 6;
                }
                else {
                    return 2;
                }
            }
        }
        else if (dir == 2) {
            // Same with top and bottom: above gives 4, otherwise 0.
            for (int i = 0; i < links.size(); ++i) {
                Link link = links.get(i);
                if ((link.startIsRed || blueIndex != link.startIndex) &&
                        (link.endIsRed || blueIndex != link.endIndex)) {
                    continue;
                }
                
                Point center = redPoints.get(i);
                
                Point spot = bluePoints.get(blueIndex);
                if (spot.y < center.y) {
                    return 4;
                }
                else {
                    return 0;
                }
            }
        }

        return 0;
    }

    /**
     * Row-major lookup in which any coordinate outside width by height reads as white, the colour
     * all the tracing code treats as background.
     */
    public final int pixelAt(int x, int y) {
        if (x < 0 || x >= width ||
                y < 0 || y >= height) {
            return Color.WHITE;
        }
        return pixels[y * width + x];
    }

    public final int colorAt(Point source) {
        return pixelAt(source.x, source.y);
    }

	/**
	 * Writes the subtree under red point redIndex as one match. Red children recurse; blue
	 * children become teams with their cropped image. Children go in start, end order unless vflip
	 * is set.
	 */
	public final void saveLinkSegments(TournamentStorage storage, int redIndex) {
        // Pixels per dp, used to set the ordering margin below.
        float density = this.getResources().getDisplayMetrics().density;

		Link link = links.get(redIndex);
        // The match is opened before its children, so their entries nest inside it; endMatch
        // closes it after both.
        storage.startMatch(null, null);
        
        boolean vflip = false;
		// The order can only flip when both child slots are filled.
		if (link.startIndex >= 0 && link.endIndex >= 0) {
			Point center = redPoints.get(redIndex);
			Point start = (link.startIsRed ? redPoints : bluePoints).get(link.startIndex);
			Point end = (link.endIsRed ? redPoints : bluePoints).get(link.endIndex);
            
            // Compares in view coordinates, so the 4dp margin matches what is on screen; at
            // density 2 that margin is 8 pixels. New Point objects are made, so the stored points
            // stay in image coordinates.
            Matrix matrix = this.getImageMatrix();
            float[] v = new float[] {center.x, center.y, start.x, start.y, end.x, end.y};
            matrix.mapPoints(v);
            center = new Point((int)v[0], (int)v[1]);
            start = new Point((int)v[2], (int)v[3]);
            end = new Point((int)v[4], (int)v[5]);
			
			// vflip is set when the start child lies right of the center and the end child left of
			// it, or when the start lies below and the end above; either way, the child on the
			// left or at the top is then written first.
			if (start.x > center.x + density * 4.0f &&
			        center.x - density * 4.0f > end.x) {
				vflip = true;
			}
			if (start.y > center.y + density * 4.0f &&
			        center.y - density * 4.0f > end.y) {
				vflip = true;
			}
		}
        
		if (!vflip) {
			// Red children recurse into a nested match and blue ones become single teams; an empty
			// slot writes nothing.
			if (link.startIndex >= 0) {
				if (link.startIsRed) {
					saveLinkSegments(storage, link.startIndex);
				}
				else {
					saveSegment(storage, link.startIndex);
				}
			}

			if (link.endIndex >= 0) {
				if (!link.endIsRed) {
					saveSegment(storage, link.endIndex);
				}
				else {
					saveLinkSegments(storage, link.endIndex);
				}
			}
		}
		else {
			if (link.endIndex >= 0) {
				if (link.endIsRed) {
					saveLinkSegments(storage, link.endIndex);
				}
				else {
					saveSegment(storage, link.endIndex);
				}
			}

			if (link.startIndex >= 0) {
				if (!link.startIsRed) {
					saveSegment(storage, link.startIndex);
				}
				else {
					saveLinkSegments(storage, link.startIndex);
				}
			}
		}
        
        storage.endMatch();
	}
    
    /**
     * Adds one team for blue point i, with an image cut from its boundary rect when the view shows
     * a bitmap, or with a null image otherwise.
     */
    public final void saveSegment(TournamentStorage storage, int i) {
        String imageFilename = null;
        {
            Bitmap bitmap = null;
            Drawable drawable = this.getDrawable();
            if (drawable != null && (bitmap = ((BitmapDrawable)drawable).getBitmap()) != null) {
                // Works on a copy, so translating and scaling here leave the view's own matrix
                // unchanged.
                Matrix matrix = new Matrix(this.getImageMatrix());
                Rect rect = boundaryRects.get(i);
                float[] v = new float[] {rect.left, rect.top, rect.right, rect.bottom};
                matrix.mapPoints(v);
                // Takes min and max of the mapped corners because a mirroring matrix can swap
                // them.
                rect.left = (int)Math.min(v[0], v[2]);
                rect.top = (int)Math.min(v[1], v[3]);
                rect.right = (int)Math.max(v[0], v[2]);
                rect.bottom = (int)Math.max(v[1], v[3]);
                // Moves the rect's top-left to the origin, then scales so its longer side fills
                // half of the view's shorter side. Worked: a 1080 by 1920 view gives mx 540, so a
                // 270 by 135 rect gets scale 2 and a 540 by 270 image.
                matrix.postTranslate(-rect.left, -rect.top);
                // Width and height are at least 1, so the scale never divides by zero.
                int rw = Math.max(rect.width(), 1);
                int rh = Math.max(rect.height(), 1);
                int mx = Math.min(this.getWidth(), this.getHeight()) / 2;
                float scale = (float)mx / (float)Math.max(rw, rh);
                matrix.postScale(scale, scale);
                Bitmap subtile = Bitmap.createBitmap(
                        Math.max((int)(rw * scale), 1), Math.max((int)(rh * scale), 1), Bitmap.Config.ARGB_8888);
                // Draws the whole bitmap through the matrix; only the part inside the rect lands
                // on the new image.
                new Canvas(subtile).drawBitmap(bitmap, matrix, null);
                int w = subtile.getWidth();
                int h = subtile.getHeight();

                int[] src = new int[w * h];
                subtile.getPixels(src, 0, w, 0, 0, w, h);
                // The first pass finds the largest channel value anywhere in the crop.
                float maxVal = 0.0f;
                for (int k = 0; k < src.length; ++k) {
                    int color = src[k];
                    float rf = Color.red(color);
                    float gf = Color.green(color);
                    float bf = Color.blue(color);
                    maxVal = Math.max(maxVal, rf);
                    maxVal = Math.max(maxVal, gf);
                    maxVal = Math.max(maxVal, bf);
                }

                // Stretches every channel by 255 / maxVal, so the brightest channel reaches 255;
                // with maxVal 200, a channel of 100 becomes 127. For an all-black crop, maxVal is
                // 0, each division gives NaN and the int cast turns it into 0, so the crop stays
                // black. Color.rgb makes every pixel opaque.
                for (int k = 0; k < src.length; ++k) {
                    int color = src[k];
                    float rf = Color.red(color);
                    float gf = Color.green(color);
                    float bf = Color.blue(color);
                    src[k] = Color.rgb(
                            (int)Math.min(255.0f, 255.0f * Math.max(0.0f, rf - 0.0f) / (maxVal - 0.0f)),
                            (int)Math.min(255.0f, 255.0f * Math.max(0.0f, gf - 0.0f) / (maxVal - 0.0f)),
                            (int)Math.min(255.0f, 255.0f * Math.max(0.0f, bf - 0.0f) / (maxVal - 0.0f)));
                }
                subtile.setPixels(src, 0, w, 0, 0, w, h);
                // The counter puts a new number into each saved image's file name.
                ++fileCounter;
                String imageFilename0 = String.format(
                        getContext().getString(R.string.format_imgfilename),
                        fileCounter);
                storage.saveBitmap(outputFileName, imageFilename0, subtile);
                // The bitmap is recycled once it is written; only the URI string of the saved file
                // is kept for the team.
                subtile.recycle();
                imageFilename = storage.getImageUri(outputFileName, imageFilename0).toString(); 
            }
        }

        // Nothing is written between startTeam and endTeam, so each blue point ends up as a leaf
        // team.
        storage.startTeam(null, imageFilename);
        storage.endTeam();
	}

    /**
     * Drops the pixels and every traced result but keeps width and height; resetPixels is the
     * method that zeroes those.
     */
    public void clearTrace() {
        pixels = null;
        anchor = null;
        
        links = null;
        redPoints = null;
        bluePoints = null;
        boundaryRects = null;
    }

    /**
     * Zeroes the dimensions along with the pixels, so any loop over width * height does nothing
     * until new pixels arrive.
     */
    public final void resetPixels() {
        pixels = null;
        width = 0;
        height = 0;
    }
	
    /**
     * Runs on the main looper, so traceTask can report back from whatever thread runs it. Message
     * 0 ends a run, and message 1 copies pixels into sourceView's bitmap.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
				case 0:
					// The field is cleared after dismissal, so the dialog is dismissed only once.
					if (dialog != null) {
                        dialog.dismiss();
						dialog = null;
					}

					// The pixels and the buffer are dropped after every run; the traced lists
					// survive only when the run succeeded.
					resetPixels();
					invalidate();
                    
                    buffer = null;
					
                    // A failed run discards the partial tree and tells the user to place the base
                    // point; otherwise the inherited pointerPlaced flag is cleared.
                    if (needsBasePoint) {
                        links = null;
                        redPoints = null;
                        bluePoints = null;
                        boundaryRects = null;
                        
                        AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);
                        String msg0 =
                                getContext().getString(R.string.alertmsg_setbasepoint) + "\n" +
                                getContext().getString(R.string.guidemsg_setbasepoint);
                        builder.setMessage(msg0);
                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { }
                        });
                        builder.create().show();
                    }
                    else {
                        pointerPlaced = false;
                    }
                    
					break;
				case 1:
					// Writes the full width by height pixels into the source bitmap, which must be
					// mutable and at least that large; with no drawable, the message only redraws.
					Drawable drawable = sourceView.getDrawable();
					if (drawable != null) {
						Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
						bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
					}

					invalidate();
					break;
            }
        }
    };

    public void setTitle(String source) {
        title = source;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The only constructor here, which passes no attributes or style to the pointer view.
     */
    public PixelTraceView(Context context) {
        super(context, null, 0);
	}

    /**
     * Converts to gray, optionally median-smooths, builds a flat-region mask and optionally opens
     * it. It then whitens the background reached from below the center, thresholds and touches up
     * patterns, then runs thinPixels, solve and traceLinks and builds the boundary rects. Several
     * loops stop early once tile.aborted is set.
     */
    public Runnable traceTask = new Runnable() {
        @Override
        public void run() {
            // Without a placed pointer nothing is traced; message 0 then shows the base-point
            // alert.
            if (!pointerPlaced) {
                needsBasePoint = true;
				uiHandler.sendEmptyMessage(0);
                return;
            }
            TileSolver tile = buffer;

            // Gray is the plain average of the channels, so (90, 120, 150) becomes 120.
            for (int i = 0; i < tile.width * tile.height; ++i) {
                if (tile.aborted) { break; }
                int color = tile.pixels[i];
                int gray = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
                tile.pixels[i] = Color.rgb(gray, gray, gray);
            }

            // With smoothing, takes a 3x3 median over the interior and leaves the border as is.
            // The median goes into red only, so later windows still read the unsmoothed green; the
            // following pass copies red into every channel.
            if (smoothing) {
                tile = buffer;
                int[] window = new int[9];
                int rank = 4;
                for (int y0 = 1; y0 < tile.height - 1; ++y0) {
                    for (int x0 = 1; x0 < tile.width - 1; ++x0) {
                        for (int i = 0; i < 9; ++i) {
                            int tx = x0 - 1 + (i % 3);
                            int ty = y0 - 1 + (i / 3);
                            window[i] = Color.green(tile.pixels[ty * tile.width + tx]);
                        }
                        Arrays.sort(window);
                        int i = y0 * tile.width + x0;
                        int color = tile.pixels[i];
                        tile.pixels[i] = Color.rgb(window[rank], Color.green(color), Color.blue(color));
                    }
                }
                
                for (int i = 0; i < tile.width * tile.height; ++i) {
                    int color = tile.pixels[i];
                    tile.pixels[i] = Color.rgb(Color.red(color), Color.red(color), Color.red(color));
                }
            }
            
            tile = buffer;
            // Builds a flat-region mask: green becomes 255 where the 3x3 gray range is under 20
            // and 0 elsewhere, while red keeps the gray. A window spanning 100 to 115 is flat; one
            // spanning 100 to 130 is not. Border pixels keep their gray in green.
            for (int y0 = 1; y0 < tile.height - 1; ++y0) {
                for (int x0 = 1; x0 < tile.width - 1; ++x0) {
                    int maxval = 0, minval = 255;
                    for (int i = 0; i < 9; ++i) {
                        int tx = x0 - 1 + (i % 3);
                        int ty = y0 - 1 + (i / 3);
                        int g = Color.red(tile.pixels[ty * tile.width + tx]);
                        if (maxval < g) {
                            maxval = g;
                        }
                        if (minval > g) {
                            minval = g;
                        }
                    }
                    
                    int i = y0 * tile.width + x0;
                    int color = tile.pixels[i];
                    if (maxval - minval < 20) {
                        tile.pixels[i] = Color.rgb(Color.red(color), 255, Color.blue(color));
                    }
                    else {
                        tile.pixels[i] = Color.rgb(Color.red(color), 0, Color.blue(color));
                    }
                }
            }
            
            // With smoothing, opens the mask with one erosion and then one dilation. Pixels to
            // change are first marked with green 1 and are only turned after the whole scan, so a
            // change never spreads within the same pass.
            if (smoothing) {
                for (int c = 0; c < 1; ++c) {
                    for (int y0 = 1; y0 < tile.height - 1; ++y0) {
                        if (tile.aborted) { break; }

                        int x = 1;
                        while (x < tile.width - 1) {
                            if (Color.green(tile.pixels[y0 * tile.width + x]) != 0 &&
                                    (Color.green(tile.pixels[(y0 - 1) * tile.width + x - 1]) == 0 ||
                                    Color.green(tile.pixels[(y0 - 1) * tile.width + x]) == 0 ||
                                    Color.green(tile.pixels[(y0 - 1) * tile.width + x + 1]) == 0 ||
                                    Color.green(tile.pixels[(y0 + 0) * tile.width + x - 1]) == 0 ||
                                    Color.green(tile.pixels[(y0 + 0) * tile.width + x + 1]) == 0 ||
                                    Color.green(tile.pixels[(y0 + 1) * tile.width + x - 1]) == 0 ||
                                    Color.green(tile.pixels[(y0 + 1) * tile.width + x]) == 0 ||
                                    Color.green(tile.pixels[(y0 + 1) * tile.width + x + 1]) == 0)) {
                                int color = tile.pixels[y0 * tile.width + x];
                                tile.pixels[y0 * tile.width + x] = Color.rgb(Color.green(color), 1, Color.green(color));
                            }
                            ++x;
                        }
                    }
                    
                    for (int i = 0; i < tile.width * tile.height; ++i) {
                        int color = tile.pixels[i];
                        if (Color.green(color) == 1) {
                            tile.pixels[i] = Color.rgb(Color.green(color), 0, Color.green(color));
                        }
                    }
                }
                // Dilation: any pixel next to a flat one becomes flat again, regrowing the regions
                // that survived erosion.
                for (int c = 0; c < 1; ++c) {
                    for (int y0 = 1; y0 < tile.height - 1; ++y0) {
                        if (tile.aborted) { break; }
                        
                        int x = 1;
                        while (x < tile.width - 1) {
                            if (Color.green(tile.pixels[y0 * tile.width + x]) != 255 &&
                                    (Color.green(tile.pixels[(y0 - 1) * tile.width + x - 1]) == 255 ||
                                    Color.green(tile.pixels[(y0 - 1) * tile.width + x]) == 255 ||
                                    Color.green(tile.pixels[(y0 - 1) * tile.width + x + 1]) == 255 ||
                                    Color.green(tile.pixels[(y0 + 0) * tile.width + x - 1]) == 255 ||
                                    Color.green(tile.pixels[(y0 + 0) * tile.width + x + 1]) == 255 ||
                                    Color.green(tile.pixels[(y0 + 1) * tile.width + x - 1]) == 255 ||
                                    Color.green(tile.pixels[(y0 + 1) * tile.width + x]) == 255 ||
                                    Color.green(tile.pixels[(y0 + 1) * tile.width + x + 1]) == 255)) {
                                int color = tile.pixels[y0 * tile.width + x];
                                tile.pixels[y0 * tile.width + x] = Color.rgb(Color.green(color), 1, Color.green(color));
                            }
                            ++x;
                        }
                    }
                    
                    for (int i = 0; i < tile.width * tile.height; ++i) {
                        int color = tile.pixels[i];
                        if (Color.green(color) == 1) {
                            tile.pixels[i] = Color.rgb(Color.green(color), 255, Color.green(color));
                        }
                    }
                }
            }
            // flood-fill the flat region found below the center of the tile
            for (int y = tile.height / 2; y < tile.height - 10; ++y) {
                int x = tile.width / 2;
                int i = 0;
                while (i < 10 && Color.green(tile.pixels[(y + i) * tile.width + x]) != 0 &&
                        Color.green(tile.pixels[y * tile.width + x - i]) != 0 &&
                        Color.green(tile.pixels[y * tile.width + x + i]) != 0) {
                    ++i;
                }
                if (i != 10) {
                    continue;
                }

                int w = tile.width, h = tile.height;
                // Scanline fill: each seed is taken from the front of the list, widened left and
                // right while green is 255, and marked 254; for the rows above and below, one new
                // seed is queued per run of 255 inside that span. Marking with 254 keeps filled
                // pixels from being queued again.
                ArrayList<Point> stack = new ArrayList<Point>();
                stack.add(new Point(x, y));

                while (stack.size() > 0) {
                    if (tile.aborted) { break; }

                    Point spot0 = stack.get(0);
                    stack.remove(0);

                    for (x = spot0.x; x > 0; --x) {
                        if (Color.green(tile.pixels[spot0.y * w + x - 1]) != 255) {
                            break;
                        }
                    }
                    int xlp = x;
                    for (x = spot0.x; x < w - 1; ++x) {
                        if (Color.green(tile.pixels[spot0.y * w + x + 1]) != 255) {
                            break;
                        }
                    }
                    int xup = x;
                    
                    for (x = xlp; x <= xup; ++x) {
                        Point spot = new Point(x, spot0.y);
                        int color = tile.pixels[spot.y * w + spot.x];
                        tile.pixels[spot.y * w + spot.x] = Color.rgb(Color.red(color), 254, Color.blue(color));
                    }
                    
                    if (spot0.y > 0) {
                        x = xlp;
                        while (x <= xup) {
                            Point spot = new Point(x, spot0.y - 1);
                            if (Color.green(tile.pixels[spot.y * w + spot.x]) == 255) {
                                stack.add(new Point(spot));
                                while (x <= xup &&
                                        Color.green(tile.pixels[
                                            (spot0.y - 1) * w + x]) == 255) {
                                    ++x;
                                }
                            }
                            else {
                                ++x;
                            }
                        }
                    }
                    
                    if (spot0.y < h - 1) {
                        x = xlp;
                        while (x <= xup) {
                            Point spot = new Point(x, spot0.y + 1);
                            if (Color.green(tile.pixels[spot.y * w + spot.x]) == 255) {
                                stack.add(new Point(spot));
                                while (x <= xup &&
                                        Color.green(tile.pixels[
                                            (spot0.y + 1) * w + x]) == 255) {
                                    ++x;
                                }
                            }
                            else {
                                ++x;
                            }
                        }
                    }
                }
                // Only one region is filled: the first row that passes the test ends the search.
                break;
            }

            // The filled region becomes white background, and every other pixel returns to its
            // gray from red, so ink and unfilled flat areas keep their tone for the threshold.
            for (int i = 0; i < tile.width * tile.height; ++i) {
                int color = tile.pixels[i];
                if (Color.green(color) != 254) {
                    tile.pixels[i] = Color.rgb(Color.red(color), Color.red(color), Color.red(color));
                }
                else {
                    tile.pixels[i] = Color.WHITE;
                }
            }

            tile = buffer;
            // Thresholds at 180 on green, which now holds either the gray or 255: anything darker
            // counts as ink.
            for (int i = 0; i < tile.width * tile.height; ++i) {
                if (tile.aborted) { break; }

                tile.pixels[i] = (Color.green(tile.pixels[i]) < 180) ?
                    Color.BLACK : Color.WHITE;
            }

            // keep a one-bit copy of the view's pixels while they are overwritten by the tracing
            int numBits = width * height;
            // One bit per pixel, set for anything not black, rounded up to whole bytes, so 10
            // pixels need 2 bytes. With no pixels the array is null, and neither this loop nor the
            // restoring loop runs.
            byte[] compressedFlags = numBits > 0 ? new byte[(numBits + 7) / 8] : null;
            for (int i = 0; i < width * height; ++i) {
                boolean b0 = !(pixels[i] == Color.BLACK);
                if (i < 0 || i >= numBits) { continue; }
                if (!b0) {
                    compressedFlags[i / 8] &= ~(1 << (i % 8));
                }
                else {
                    compressedFlags[i / 8] |= 1 << (i % 8);
                }
            }
            
            tile = buffer;
            int dist = 5;
            // Each entry holds a pattern to find, the mask it is tested under, and the bits that
            // replace the masked ones, all as ints over a window of dist rows by dist - 2 columns,
            // where row j, column k is bit j * 3 + k.
            int[][] patterns = {
                {BitPattern.parse("100 110 100"), BitPattern.parse("111 111 111"), BitPattern.parse("100 100 100")},
                {BitPattern.parse("001 011 001"), BitPattern.parse("111 111 111"), BitPattern.parse("001 001 001")},
                {BitPattern.parse("100 110 110 100"), BitPattern.parse("111 111 111 111"), BitPattern.parse("100 100 100 100")},
                {BitPattern.parse("001 011 011 001"), BitPattern.parse("111 111 111 111"), BitPattern.parse("001 001 001 001")},
                {BitPattern.parse("100 110 110 110 100"), BitPattern.parse("111 111 111 111 111"), BitPattern.parse("100 100 100 100 100")},
                {BitPattern.parse("001 011 011 011 001"), BitPattern.parse("111 111 111 111 111"), BitPattern.parse("001 001 001 001 001")}};
            // The x range also keeps the turned window's five columns inside the image.
            for (int y = 0; y < tile.height - dist; ++y) {
                if (tile.aborted) { break; }
                
                for (int x = 0; x < tile.width - dist + 1; ++x) {
                    // Packs the upright 5 by 3 window, with non-white pixels as 1.
                    int arrayInt = 0;
                    for (int j = 0; j < dist; ++j) {
                        for (int k = 0; k < dist - 2; ++k) {
                            if (tile.pixels[(y + j) * tile.width + x + k] != Color.WHITE) {
                                arrayInt |= (1 << (j * (dist - 2) + k));
                            }
                        }
                    }
                    
                    if (arrayInt != 0) {
                        boolean b0 = false;
                        for (int j = 0; j < patterns.length; ++j) {
                            int[] pattern = patterns[j];
                            // Direct match: the masked bits equal pattern[0], so they are cleared
                            // and pattern[2] is set.
                            if ((arrayInt & pattern[1]) == pattern[0]) {
                                b0 = true;
                                arrayInt &= ~pattern[1];
                                arrayInt |= pattern[2];
                            }
                            // Inverse match: within the mask the window is the complement of
                            // pattern[0], so the masked bits are set and pattern[2]'s bits are
                            // cleared. The patterns are tried in turn on the updated bits, so a
                            // later one can act on an earlier one's result.
                            if ((~pattern[1] | arrayInt) == ~pattern[0]) {
                                b0 = true;
                                arrayInt |= pattern[1];
                                arrayInt &= ~pattern[2];
                            }
                        }
                        // Writes back only when some pattern acted.
                        if (b0) {
                            for (int j = 0; j < dist; ++j) {
                                for (int k = 0; k < dist - 2; ++k) {
                                    if ((arrayInt & (1 << (j * (dist - 2) + k))) != 0) {
                                        tile.pixels[(y + j) * tile.width + x + k] = Color.BLACK;
                                    }
                                    else {
                                        tile.pixels[(y + j) * tile.width + x + k] = Color.WHITE;
                                    }
                                }
                            }
                        }
                    }

                    // Repeats the test on the window turned a quarter: columns x to x + 4 of rows
                    // y to y + 2, read from the bottom row up, so each pattern also catches its
                    // sideways form.
                    arrayInt = 0;
                    for (int j = 0; j < dist; ++j) {
                        for (int k = 0; k < dist - 2; ++k) {
                            if (tile.pixels[(y + (dist - 3) - k) * tile.width + x + j] != Color.WHITE) {
                                arrayInt |= (1 << (j * (dist - 2) + k));
                            }
                        }
                    }
                    
                    if (arrayInt != 0) {
                        boolean b0 = false;
                        for (int j = 0; j < patterns.length; ++j) {
                            int[] pattern = patterns[j];
                            if ((arrayInt & pattern[1]) == pattern[0]) {
                                b0 = true;
                                arrayInt &= ~pattern[1];
                                arrayInt |= pattern[2];
                            }
                            if ((~pattern[1] | arrayInt) == ~pattern[0]) {
                                b0 = true;
                                arrayInt |= pattern[1];
                                arrayInt &= ~pattern[2];
                            }
                        }
                        if (b0) {
                            for (int j = 0; j < dist; ++j) {
                                for (int k = 0; k < dist - 2; ++k) {
                                    if ((arrayInt & (1 << (j * (dist - 2) + k))) != 0) {
                                        tile.pixels[(y + (dist - 3) - k) * tile.width + x + j] = Color.BLACK;
                                    }
                                    else {
                                        tile.pixels[(y + (dist - 3) - k) * tile.width + x + j] = Color.WHITE;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            buffer.thinPixels();

            buffer.solve();

            // Fills links, redPoints and bluePoints from the pointer position, or sets
            // needsBasePoint.
            traceLinks(PixelTraceView.this);
            
            // Restores the view's pixels from the bit copy, which also wipes the trace marks: set
            // bits become white and clear bits black.
            for (int i = 0; i < width * height; ++i) {
                boolean b0 = i >= 0 && i < numBits &&
                    (compressedFlags[i / 8] & (1 << (i % 8))) != 0;
                pixels[i] = !b0 ? Color.BLACK : Color.WHITE;
            }
			
			// Boxes are built only for a run that succeeded and was not cancelled.
			if (!needsBasePoint && !cancelled) {
				// minDist is the smallest gap between blue points that follow each other in trace
				// order, and it sets each box's width across its axis; with fewer than two blue
				// points it stays at the larger image side. Example: ends at (100,200) and
				// (100,260) give 60.
				int minDist = Math.max(width, height);
				for (int i = 0; i < bluePoints.size() - 1; ++i) {
					Point spot1 = bluePoints.get(i);
					Point spot2 = bluePoints.get(i + 1);
					int d = (int)Math.sqrt(
						(double)(spot1.y - spot2.y) * (spot1.y - spot2.y) +
						(double)(spot1.x - spot2.x) * (spot1.x - spot2.x));
					if (d < minDist) {
						minDist = d;
					}
				}
				
				// All boxes share one axis chosen by vote: each blue point's free answer counts
				// for up-down (0, 4) or left-right (2, 6). Left-right wins only with strictly more
				// votes, so a tie, or points with no link, gives up-down.
				int dir = 0;
				{
					int v1 = 0, v2 = 0;
					for (int i = 0; i < bluePoints.size(); ++i) {
                        switch (new Heading(findDirection(i, 0)).heading) {
                            case 0: case 4: ++v2; break;
                            case 2: case 6: ++v1; break;
                        }
					}
					dir = v1 > v2 ? 1 : 2;
				}
				
				// Each box starts at its blue point and reaches the image edge on its side,
				// minDist wide; extendRect then pulls the far edge back toward the drawing and
				// moves the near edge past blank space. Worked: heading 0 at (100,200) with
				// minDist 60 starts as (70, 200, 130, height).
				for (int i = 0; i < bluePoints.size(); ++i) {
					Point spot0 = bluePoints.get(i);
					Rect rect = null;
					switch (new Heading(findDirection(i, dir)).heading) {
						case 0:
							rect = new Rect(spot0.x - minDist / 2, spot0.y, spot0.x + minDist / 2, height);
							extendRect(rect, 0); extendRect(rect, 4);
							break;
						case 2:
							rect = new Rect(spot0.x, spot0.y - minDist / 2, width, spot0.y + minDist / 2);
							extendRect(rect, 2); extendRect(rect, 6);
							break;
						case 4:
							rect = new Rect(spot0.x - minDist / 2, 0, spot0.x + minDist / 2, spot0.y);
							extendRect(rect, 4); extendRect(rect, 0);
							break;
						case 6:
							rect = new Rect(0, spot0.y - minDist / 2, spot0.x, spot0.y + minDist / 2);
							extendRect(rect, 6); extendRect(rect, 2);
							break;
					}
					// findDirection only returns 0, 2, 4 or 6, so exactly one rect is added per
					// blue point.
					boundaryRects.add(rect);
				}
			}
			
			// A cancelled run leaves no pixels and no results behind.
			if (cancelled) {
				resetPixels();
				links = null;
				redPoints = null;
				bluePoints = null;
				boundaryRects = null;
			}
			
            // Message 0 is sent on both exits from run, so the dialog closes either way.
            uiHandler.sendEmptyMessage(0);
        }
    };

    /**
     * Follows the line under the pointer twice. The first walk keeps to the line, marking each
     * pixel by how often it is stepped on, to find dead ends (blue points) and pixels reached
     * three times (red points). The second walk retraces the same path and links each red point to
     * the red or blue points met after it. view.pixels changes during the first walk, and
     * needsBasePoint is set when no start or root can be found.
     */
    public static void traceLinks(PixelTraceView view) {
        if (view.pointerPlaced) {
            if (view.cancelled) { return; }
			Point lastCenter = new Point((int)view.pointerPosition.x, (int)view.pointerPosition.y);

            view.links = new ArrayList<Link>();
            view.redPoints = new ArrayList<Point>();
            view.bluePoints = new ArrayList<Point>();
			view.boundaryRects = new ArrayList<Rect>();
			view.pointerSize = view.getActualPointerSize();

            // Picks the largest ring, from the pointer size down to 2, that crosses the line at
            // most once.
            do {
                if (view.pointerSize < 2) {
                    view.pointerSize = 2;
                }
                RingOffsets ring = new RingOffsets(3, view.pointerSize);
                int crossings = view.scanRing(ring, lastCenter, null);
                // More than one crossing means the ring is too wide, so it shrinks by one and is
                // tested again; at radius 2 it is accepted whatever it crosses.
                if (crossings > 1 && view.pointerSize > 2) {
                    --view.pointerSize;
                    continue;
                }
                if (crossings > 0) {
                    ArrayList<Point> endpoints = new ArrayList<Point>();
                    {
                        view.scanRing(ring, lastCenter, endpoints);
                    }
                    // The first run recorded, going clockwise from the ring's top, gives the
                    // starting pixel.
                    Point endpoint0 = endpoints.get(0);
                    Heading heading = new Heading();
                    
                    if (view.colorAt(endpoint0) == Color.WHITE) {
						for (int d = 0; d <= 8; ++d) {
							heading.setHeading(d);
							Point newSpot0 = heading.step(endpoint0);
                            if (view.colorAt(newSpot0) != Color.WHITE) {
                                endpoint0.set(newSpot0.x, newSpot0.y); break;
                            }
						}
                    }
                    
                    // Steps from the crossing to its first non-white neighbour, trying headings 0
                    // to 7 in order, and heading keeps that direction as the walk's start. If no
                    // neighbour is ink, d 8 wraps heading to 0 and the point stays where it is.
                    for (int d = 0; d <= 8; ++d) {
                        heading.setHeading(d);
                        Point newSpot0 = heading.step(endpoint0);
                        if (view.colorAt(newSpot0) != Color.WHITE) {
                            endpoint0.set(newSpot0.x, newSpot0.y); break;
                        }
                    }

                    {
                        if (view.cancelled) { return; }

                        Point spot0 = new Point(endpoint0);
                        Heading traceHeading = heading;

                        boolean done;

                        done = false;
                        while (!view.cancelled) {
                            // Tries turns from a quarter turn clockwise (dir 2, offset -2) through
                            // straight on (offset 0) to a full reversal (dir 8, offset +4), taking
                            // the first non-white pixel; this keeps the walk on one side of the
                            // line and takes it round every branch.
                            for (int dir = 2; dir <= 8; ++dir) {
                                Heading newHeading = new Heading(traceHeading, dir - 4);
                                Point newSpot = newHeading.step(spot0);
                                
                                if (view.colorAt(newSpot) != Color.WHITE) {
                                    // When only a reversal is left, spot0 is a dead end of the
                                    // line.
                                    if (dir == 8) {
										Rect rect = new Rect();
										rect.set((int)view.pointerPosition.x - view.pointerSize,
												(int)view.pointerPosition.y - view.pointerSize,
												(int)view.pointerPosition.x + view.pointerSize,
												(int)view.pointerPosition.y + view.pointerSize);
										// A dead end inside the pointer's square is the start of
										// the line and becomes the anchor. Any other one becomes a
										// blue point, unless a red point lies within 5 pixels, in
										// which case both are dropped.
										if (!rect.contains(spot0.x, spot0.y)) {
											view.bluePoints.add(spot0);
											int k = view.bluePoints.size() - 1;
											Point spot = view.bluePoints.get(k);
											rect = new Rect(spot.x - 5, spot.y - 5, spot.x + 5, spot.y + 5);
											for (int i = 0; i < view.redPoints.size(); ++i) {
												Point spot1 = view.redPoints.get(i);
												if (rect.contains(spot1.x, spot1.y)) {
													view.bluePoints.remove(k);
													view.redPoints.remove(i);
													break;
												}
											}
										}
										else {
											view.anchor = new Point(spot0);
										}
                                    }
                                    
                                    // Marks count visits: black turns red on the first, red turns
                                    // green on the second, and green turns blue on the third. A
                                    // third visit means three line parts meet, so the pixel
                                    // becomes a red point, unless a blue point lies within 5
                                    // pixels, in which case both are dropped.
                                    int color = view.colorAt(newSpot);
                                    // The walk ends on returning to endpoint0 while that pixel
                                    // still shows a single visit.
                                    if (newSpot.equals(endpoint0) && color == Color.RED) {
                                        done = true; break;
                                    }
                                    if (color == Color.BLACK) {
                                        color = Color.RED;
                                    }
                                    else if (color == Color.GREEN) {
                                        color = Color.BLUE;
										
										view.redPoints.add(newSpot);
                                        int k = view.redPoints.size() - 1;
                                        Point spot = view.redPoints.get(k);
                                        Rect rect = new Rect(spot.x - 5, spot.y - 5, spot.x + 5, spot.y + 5);
                                        for (int i = 0; i < view.bluePoints.size(); ++i) {
                                            Point spot1 = view.bluePoints.get(i);
                                            if (rect.contains(spot1.x, spot1.y)) {
                                                view.bluePoints.remove(i);
                                                view.redPoints.remove(k);
                                                break;
                                            }
                                        }
                                    }
                                    else if (color == Color.RED) {
                                        color = Color.GREEN;
                                    }
                                    if (newSpot.x >= 0 && newSpot.x < view.width &&
                                            newSpot.y >= 0 && newSpot.y < view.height) {
                                        view.pixels[newSpot.y * view.width + newSpot.x] = color;
                                    }
                                    spot0 = new Point(newSpot);
                                    traceHeading = newHeading;
                                    break;
                                }
                            }
                            if (done) {
                                break;
                            }
                        }

                        // Clears all marks back to black; the second walk chooses its steps only
                        // by white versus non-white, so it retraces the first.
                        for (int i = 0; i < view.width * view.height; ++i) {
                            int color = view.pixels[i];
                            if (color != Color.WHITE) {
                                view.pixels[i] = Color.BLACK;
                            }
                        }
                    }
                    
                    {
                        if (view.cancelled) { return; }
                        boolean b0;
                        // Removes any blue and red pair still within 5 pixels of each other,
                        // starting over after each removal because the indices shift.
                        do {
                            b0 = false;

                            for (int k = 0; k < view.bluePoints.size(); ++k) {
                                Point spot2 = view.bluePoints.get(k);
                                Rect rect = new Rect(spot2.x - 5, spot2.y - 5, spot2.x + 5, spot2.y + 5);
                                for (int i = 0; i < view.redPoints.size(); ++i) {
                                    Point spot1 = view.redPoints.get(i);
                                    if (rect.contains(spot1.x, spot1.y)) {
										view.bluePoints.remove(k);
										view.redPoints.remove(i);
										b0 = true;
										break;
                                    }
                                }

                                if (b0) {
                                    break;
                                }
                            }
                        } while (b0);
                    }

                    if (view.cancelled) { return; }

                    Point spot0 = new Point(endpoint0);
                    int i;
                    // One Link per red point, in the same order, so links.get(i) belongs to
                    // redPoints.get(i).
                    for (i = 0; i < view.redPoints.size(); ++i) {
                        Link l = new Link();
                        view.links.add(l);
                    }
                    boolean done = false;
					// target is the red point the walk last stepped on, which becomes the parent
					// of whatever the walk meets next.
					int target = -1;
                    while (!view.cancelled) {
                        for (int dir = 2; dir <= 8; ++dir) {
                            Heading newHeading = new Heading(heading, dir - 4);
                            Point newSpot = newHeading.step(spot0);
                            
                            if (view.colorAt(newSpot) != Color.WHITE) {
                                for (i = 0; i < view.redPoints.size(); ++i) {
                                    Point spot1 = view.redPoints.get(i);
                                    if (newSpot.equals(spot1)) {
                                        // Only the first arrival at a red point makes a link: the
                                        // first red point reached becomes the root (-2), and any
                                        // later new one becomes a child of target in its first
                                        // free slot. A third child finds no slot and is not
                                        // recorded. Returning to a known red point only makes it
                                        // target again, so the walk climbs back to the right
                                        // parent.
                                        if (i != target) {
											Link l = view.links.get(i);
											if (l.state == -1) {
												if (target == -1) {
													l.state = -2;
													view.links.set(i, l);
												}
												else {
													l.state = target;
													view.links.set(i, l);

													Link l2 = view.links.get(target);
													if (l2.startIndex == -1) {
														l2.startIndex = i;
														l2.startIsRed = true;
													}
													else if (l2.endIndex == -1) {
														l2.endIndex = i;
														l2.endIsRed = true;
													}
                                                    view.links.set(target, l2);
												}
											}

											target = i;
                                        }
                                        break;
                                    }
                                }

                                // With no blue points at all there is nothing to link.
                                if (view.bluePoints.size() == 0) {
                                    view.needsBasePoint = true;
                                    done = true;
                                    break;
                                }

                                // A blue point met before any red point has no parent, which also
                                // calls for a base point. Reaching the last blue point in the
                                // list, the last end the first walk found, ends the walk.
                                for (i = 0; i < view.bluePoints.size(); ++i) {
                                    Point spot2 = view.bluePoints.get(i);
                                    if (newSpot.equals(spot2)) {
										if (target == -1) {
											view.needsBasePoint = true;
											done = true;
										}
										else {
											Link l = view.links.get(target);
											if (l.startIndex == -1) {
												l.startIndex = i;
												l.startIsRed = false;
											}
											else if (l.endIndex == -1) {
												l.endIndex = i;
												l.endIsRed = false;
											}
                                            view.links.set(target, l);
										}
										if (i == view.bluePoints.size() - 1) {
											done = true;
										}
                                        break;
                                    }
                                }

                                heading = newHeading;
                                spot0 = new Point(newSpot);
                                break;
                            }
                        }

                        if (done) {
                            break;
                        }
                    }

                    // The loop exists only to retry smaller rings, so any accepted ring ends it
                    // here.
                    break;
                }
                else {
                    // No crossing means the pointer is not on a line.
                    view.needsBasePoint = true;
                    break;
                }
            } while (true);
        }
        else {
            view.needsBasePoint = true;
        }
    }

    /**
     * Draws over the image the anchor joined to the root, each red point's lines to its two
     * children, red and blue dots of radius 4dp, and blue outlines of the boundary rects, all
     * mapped through the image matrix.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Matrix matrix = getImageMatrix();

        if (links != null && bluePoints != null && redPoints != null) {
            float strokeWidth = 2.0f * this.getResources().getDisplayMetrics().density;

            float[] v = new float[8];

            // The root is the red point whose link state is -2; with no root, nothing is joined to
            // the anchor.
            if (anchor != null) {
                int index = -1;
                for (int j = 0; j < links.size(); ++j) {
                    Link link = links.get(j);
                    if (link.state == -2) {
                        index = j;
                        break;
                    }
                }

				if (index >= 0) {
					Point center = redPoints.get(index);
					Point spot = anchor;
					v[0] = spot.x; v[1] = spot.y;
					v[2] = center.x; v[3] = center.y;
					matrix.mapPoints(v);
					paint.reset();
					paint.setColor(Color.RED);
					paint.setStrokeWidth(0.0f);
					paint.setStyle(Paint.Style.FILL);
					canvas.drawCircle(v[0], v[1], 4.0f * this.getResources().getDisplayMetrics().density, paint);
					paint.setStrokeWidth(strokeWidth);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawLine(v[0], v[1], v[2], v[3], paint);
				}
            }

            {
                paint.reset();
                paint.setColor(Color.RED);
                paint.setStrokeWidth(strokeWidth);
                paint.setStyle(Paint.Style.STROKE);
                
                // An empty slot falls back to the center, which draws as a zero-length line;
                // drawLines takes the eight values as two segments, center to start and center to
                // end.
                for (int j = 0; j < links.size(); ++j) {
                    Link link = links.get(j);

                    Point center = redPoints.get(j);
                    Point start = center;
                    if (link.startIndex >= 0) {
                        start = (link.startIsRed ? redPoints : bluePoints).get(link.startIndex);
                    }
                    Point end = redPoints.get(j);
                    if (link.endIndex >= 0) {
                        end = (link.endIsRed ? redPoints : bluePoints).get(link.endIndex);
                    }
                    
                    v[0] = center.x; v[1] = center.y;
                    v[2] = start.x; v[3] = start.y;
                    v[4] = center.x; v[5] = center.y;
                    v[6] = end.x; v[7] = end.y;
                    matrix.mapPoints(v);
                    
                    canvas.drawLines(v, paint);
                }
            }
        }

		if (redPoints != null) {
			for (Point spot : redPoints) {
				float[] v = new float[] {spot.x, spot.y};
			    float pointWidth = 4.0f * this.getResources().getDisplayMetrics().density;
				matrix.mapPoints(v);
				paint.reset();
				paint.setColor(Color.RED);
				paint.setStrokeWidth(0.0f);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(v[0], v[1], pointWidth, paint);
			}
		}
		
		if (bluePoints != null) {
			for (Point spot : bluePoints) {
				float[] v = new float[] {spot.x, spot.y};
			    float pointWidth = 4.0f * this.getResources().getDisplayMetrics().density;
				matrix.mapPoints(v);
				paint.reset();
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(0.0f);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawCircle(v[0], v[1], pointWidth, paint);
			}
		}
		
		// scratchRect must exist here, which a setImage call guarantees; the same object is reused
		// for every rect.
		if (boundaryRects != null) {
			for (Rect rect : boundaryRects) {
				scratchRect.set(rect);
				float borderWidth = 2.0f * this.getResources().getDisplayMetrics().density;
				matrix.mapRect(scratchRect);
				paint.reset();
				paint.setColor(Color.BLUE);
				paint.setStrokeWidth(borderWidth);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(scratchRect, paint);
			}
		}
	}
    
    /**
     * Each image change makes a fresh scratchRect and drops the pixels and every traced result,
     * since they belong to the previous image.
     */
    @Override
    public void setImageURI(Uri source) {
        super.setImageURI(source);
        scratchRect = new RectF();
        resetPixels();
        clearTrace();
    }
    
    @Override
    public void setImageDrawable(Drawable source) {
        super.setImageDrawable(source);
        scratchRect = new RectF();
        resetPixels();
        clearTrace();
    }

    @Override
    public void setImageBitmap(Bitmap source) {
        super.setImageBitmap(source);
        scratchRect = new RectF();
        resetPixels();
        clearTrace();
    }
}
