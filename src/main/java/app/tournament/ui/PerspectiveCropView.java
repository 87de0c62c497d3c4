/*
 * Shows a bitmap with eight draggable handles stored in points in image coordinates: four corners
 * (0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left) and four edge midpoints (4 top, 5
 * right, 6 bottom, 7 left); initialPoints holds their undeformed positions. onTouch hit-tests the
 * handles in screen space and moves a grabbed one back into image space through the inverse image
 * matrix. Each move is checked so the corners stay inside the bitmap and keep the quadrilateral's
 * turn direction; the midpoints are then recomputed through the homography from the initialPoints
 * corners to the points corners. Touches that miss every handle go to the parent's pan and zoom.
 * cropImage warps the quadrilateral into a new upright bitmap, and every image setter resets the
 * handles.
 */
package app.tournament.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * 四隅と辺の中点の８点で範囲を指定し、射影変換で画像を切り取るビュー。
 */
public class PerspectiveCropView extends MatrixGestureImageView {

    /**
     * 点と辺の描画用のペイント。
     */
    public static Paint paint = new Paint();

    /**
     * 内部のポイントリスト。ユーザーが変形した元画像上の座標。四隅の４点と辺の中点の４点。
     */
    public ArrayList<PointF> points = new ArrayList<PointF>();

    /**
     * 変形されていない、元画像に対する座標。
     */
    public ArrayList<PointF> initialPoints = new ArrayList<PointF>();

    // 操作中の座標用。
    // 点の内側を掴んでもその点への移動にならないように。
    public PointF touchOffset = new PointF();
    /**
     * Index 0..7 of the handle being dragged, or -1 when none; the selected handle is drawn green.
     */
    public int selectedIndex = -1;

    /**
     * ビューを生成します。
     *
     * @param context 現在のコンテキスト
     */
    public PerspectiveCropView(Context context) {
        // Passes no attributes, so the view takes its defaults from the given style only.
        super(context, null, 0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 選択した点があるかどうか判定します。
                int selectedIndex = -1;
                // →→→座標は変形された後の座標で比べる。
                float bestDiff = 99999;
                float x0 = event.getX();
                float y0 = event.getY();
                // Hit radius of 36 dp, e.g. 108 px at density 3; among handles within it, the
                // nearest wins.
                float r = getResources().getDisplayMetrics().density * 36; // 点の大きさと同じ。

                for (int i=0; i<points.size(); i++) {
                    float[] polyXY = new float[2];
                    polyXY[0] = points.get(i).x;
                    polyXY[1] = points.get(i).y;
                    // Handles are kept in image coordinates, so each is mapped to the screen
                    // before it is compared with the touch.
                    getImageMatrix().mapPoints(polyXY);
                    // 点を選択。
                    PointF m0 = new PointF(x0, y0);
                    PointF m1 = new PointF(polyXY[0], polyXY[1]);
                    double dx = m0.x - m1.x;
                    double dy = m0.y - m1.y;
                    float diff = (float) Math.sqrt(dy * dy + dx * dx);
                    if (diff < r) {
                        if (diff < bestDiff) {
                            selectedIndex = i;
                            bestDiff = diff;
                        }
                    }
                }
                // Stored even when -1, so a move without a hit cannot drag a handle left over from
                // an earlier touch.
                this.selectedIndex = selectedIndex;
                if (selectedIndex < 0) {
                    // 点を選択していない場合は別のイベントハンドラに任せます。
                    // 通常は全体の画像移動や拡大縮小。
                    break;
                }
                // 点を選択した場合は変更モードに入ります。選択中の点を変えます。

                // →→→座標は変形された後の座標で入れる。
                // タッチでスクロール等ができないようにします。
                float x1 = event.getX();
                float y1 = event.getY();
                float[] polyXY = new float[2];
                polyXY[0] = points.get(this.selectedIndex).x;
                polyXY[1] = points.get(this.selectedIndex).y;
                getImageMatrix().mapPoints(polyXY);
                // Handle position minus finger position in screen pixels, added back on each move
                // so the handle keeps its place relative to the finger instead of jumping under
                // it, e.g. handle (200,300) and touch (190,310) give an offset of (10,-10).
                this.touchOffset.x = polyXY[0] - x1;
                this.touchOffset.y = polyXY[1] - y1;
                // 点を選択したら、再描画して点を表示。
                invalidate();

                // 親にはいかない。
                return true;
            case MotionEvent.ACTION_UP:
                // 変更モードの場合、解除します。
                if (this.selectedIndex >= 0) {
                    this.selectedIndex = -1;
                    invalidate();

                    // 親にはいかない。
                    return true;
                }
                // The event goes on to super.onTouch, so an up event that ends a pan or zoom still
                // resets the parent's mode.
                break;
            case MotionEvent.ACTION_MOVE:
                // 点を選択している場合だけ移動。
                // ４点がすべて画像の範囲内にあり、
                // また、各線が外から見ると左回りにしてください。
                if (this.selectedIndex >= 0) {
                    float x = event.getX() + this.touchOffset.x;
                    float y = event.getY() + this.touchOffset.y;

                    // 表示されていない場合は何もしないようにします。
                    Drawable d = getDrawable();
                    if (d == null) {
                        return true;
                    }

                    // 逆行列を求めて、元画像の座標に変換する。
                    Matrix originalMatrix = getImageMatrix();
                    Matrix invertMatrix = new Matrix();
                    // A singular image matrix has no inverse; the move is then consumed without
                    // any change.
                    if (originalMatrix.invert(invertMatrix)) {
                        float[] invertXY = new float[2];
                        invertXY[0] = x;
                        invertXY[1] = y;
                        invertMatrix.mapPoints(invertXY);
                        x = invertXY[0];
                        y = invertXY[1];
                    } else {
                        // 逆行列が求まらない場合は何もしない。
                        return true;
                    }

                    // 基準となる四角形。
                    // 四角形の外にはみ出さないチェック用。
                    Rect baseRect = d.getBounds();
                    // 座標が範囲からはみ出した場合は、はみ出さないようにする。
                    if (x < baseRect.left) {
                        // The position is clamped to left..right-1 and top..bottom-1, so a handle
                        // can sit on the last pixel but not beyond it.
                        x = baseRect.left;
                    }
                    if (x >= baseRect.right) {
                        x = baseRect.right - 1;
                    }
                    if (y < baseRect.top) {
                        y = baseRect.top;
                    }
                    if (y >= baseRect.bottom) {
                        y = baseRect.bottom - 1;
                    }

                    // 一時変数に点を入れる。
                    ArrayList<PointF> tmpPoints = new ArrayList<>();
                    // Only the four corners are copied; if the candidate is rejected, points stays
                    // as it was, and the midpoints are derived again afterwards.
                    for (int i = 0; i < 4; i++) {
                        tmpPoints.add(new PointF(points.get(i).x, points.get(i).y));
                    }

                    if (this.selectedIndex < 4) {
                        PointF p = tmpPoints.get(this.selectedIndex);
                        p.set(x, y);
                    } else {
                        // 辺の中点を動かした場合は、その辺の両端の点を動かす。
                        PointF delta = new PointF();
                        // The offset is measured from the midpoint's stored position. Left
                        // midpoint 7 moves corners 3 and 0 in x, 5 moves 1 and 2 in x, 4 moves 0
                        // and 1 in y, and 6 moves 2 and 3 in y; e.g. dragging the left midpoint
                        // from x=0 to x=50 puts corners 0 and 3 at x=50.
                        delta.x = x - points.get(this.selectedIndex).x;
                        delta.y = y - points.get(this.selectedIndex).y;

                        switch (this.selectedIndex) {
                            case 7:
                                tmpPoints.get(3).x += delta.x;
                                tmpPoints.get(0).x += delta.x;
                                break;
                            case 6:
                                tmpPoints.get(2).y += delta.y;
                                tmpPoints.get(3).y += delta.y;
                                break;
                            case 5:
                                tmpPoints.get(1).x += delta.x;
                                tmpPoints.get(2).x += delta.x;
                                break;
                            case 4:
                                tmpPoints.get(0).y += delta.y;
                                tmpPoints.get(1).y += delta.y;
                                break;
                        }
                    }

                    // 範囲内に入っているかどうかを確認。
                    for (int i = 0; i < 4; i++) {
                        // A midpoint drag can push a corner outside the bitmap even though the
                        // finger position was clamped; such a move is dropped as a whole.
                        if (tmpPoints.get(i).x < baseRect.left || tmpPoints.get(i).x >= baseRect.right ||
                                tmpPoints.get(i).y < baseRect.top || tmpPoints.get(i).y >= baseRect.bottom) {
                            // 範囲外
                            return true;
                        }
                    }

                    // 交差の確認。
                    if (isLeftTurn(tmpPoints.get(0), tmpPoints.get(1), tmpPoints.get(2)) ||
                            isLeftTurn(tmpPoints.get(1), tmpPoints.get(2), tmpPoints.get(3)) ||
                            isLeftTurn(tmpPoints.get(2), tmpPoints.get(3), tmpPoints.get(0)) ||
                            isLeftTurn(tmpPoints.get(3), tmpPoints.get(0), tmpPoints.get(1))) {
                        // With the initial corners, a=(0,0), b=(w-1,0), c=(w-1,h-1) give
                        // -(w-1)(h-1) < 0, i.e. not a left turn. Each vertex must keep that sign,
                        // which rejects crossed edges, concave shapes and, since zero counts as a
                        // left turn, three corners on a line.
                        return true;
                    }

                    // コピー。
                    for (int i = 0; i < 4; i++) {
                        // set copies the values into the existing PointF objects of points.
                        points.get(i).set(tmpPoints.get(i));
                    }

                    // 辺の中点は、元画像の中点を射影変換して求める。
                    float[] newXY = new float[4 * 2];
                    for (int i = 0; i < 4; i++) {
                        int idx = i * 2;
                        // The undeformed midpoints are mapped through the homography, so each one
                        // lies at the perspective-correct middle of its edge rather than at the
                        // average of its two corners.
                        newXY[idx+0] = initialPoints.get(4+i).x;
                        newXY[idx+1] = initialPoints.get(4+i).y;
                    }
                    Matrix mat = getHomographyMatrix();
                    mat.mapPoints(newXY);
                    // 結果を入れるのみ(ほかのチェックはすでに済み)
                    for (int i = 0; i < 4; i++) {
                        // 変形後の座標
                        points.get(4+i).x = newXY[(i * 2)+0];
                        points.get(4+i).y = newXY[(i * 2)+1];
                    }

                    // 再描画
                    invalidate();

                    // 親にはいかない。
                    return true;
                }
                break;
        }
        // イベントを親にパスします。
        return super.onTouch(v, event);
    }

    /**
     * With four point pairs, setPolyToPoly yields a perspective transform that maps each
     * initialPoints corner onto the matching points corner; both lists must hold at least four
     * entries.
     */
    private Matrix getHomographyMatrix() {
        // 射影変換行列を使う。
        // src->dstの対応がとれていること。
        // srcに無変形の四角形、dstに変形後の四角形。
        float[] src = new float[8];
        float[] dst = new float[8];
        // 各頂点だけ対応させる。
        for (int i = 0; i < 4; i++) {
            PointF dstXY = points.get(i);
            if (dstXY == null) {
                break;
            }
            int idx = i * 2;
            dst[idx] = dstXY.x;
            dst[idx + 1] = dstXY.y;
            PointF srcXY = initialPoints.get(i);
            src[idx] = srcXY.x;
            src[idx + 1] = srcXY.y;
        }
        Matrix mat = new Matrix();
        // 点は4つ。
        mat.reset();
        mat.setPolyToPoly(src, 0, dst, 0, 4);
        // 射影変換行列が求まった。
        return mat;
    }

    /**
     * Width and height of the axis-aligned box around the four corners, e.g. corners (10,20),
     * (410,30), (400,330), (20,310) give 400x310.
     */
    private PointF getTrimmingSize() {
        PointF size;
        PointF minXY = new PointF();
        PointF maxXY = new PointF();
        PointF refXY = points.get(0);
        minXY.x = refXY.x;
        minXY.y = refXY.y;
        maxXY.x = refXY.x;
        maxXY.y = refXY.y;
        for (int i = 1; i < 4; i++) {
            if (points.get(i) == null) {
                break;
            }
            refXY = points.get(i);
            if (refXY.x < minXY.x) {
                minXY.x = refXY.x;
            }
            if (refXY.x > maxXY.x) {
                maxXY.x = refXY.x;
            }
            if (refXY.y < minXY.y) {
                minXY.y = refXY.y;
            }
            if (refXY.y > maxXY.y) {
                maxXY.y = refXY.y;
            }
        }
        size = new PointF();
        size.x = maxXY.x - minXY.x;
        size.y = maxXY.y - minXY.y;
        return size;
    }

    // 範囲選択後の四角形に対する対応。
    // 左回りか右回りかだけわかれば十分。
    public final boolean isLeftTurn(PointF a, PointF b, PointF c) {
        // Sign of the cross product of a-b and c-b; it tells the turn direction at b, and a zero
        // result counts as a left turn.
        return ((a.x - b.x) * (c.y - b.y) - (a.y - b.y) * (c.x - b.x) >= 0.0f);
    }

    /**
     * 画像とポイントリストを初期化する。
     */
    public final void initPoints() {
        // Without a drawable or bitmap both lists stay empty, so onDraw draws no handles and every
        // touch goes to the parent.
        points.clear();
        initialPoints.clear();
        Drawable d = getDrawable();
        if (d != null) {
            Bitmap bitmap = ((BitmapDrawable)d).getBitmap();
            if (bitmap != null) {
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // トリミング対象は４点。
                // 各頂点。
                points.add(0, new PointF(0, 0)); // 左上
                // Corners sit on the last pixel at w-1 and h-1, while midpoints use w/2 and h/2.
                points.add(1, new PointF(w - 1, 0)); // 右上
                points.add(2, new PointF(w - 1, h - 1)); // 右下
                points.add(3, new PointF(0, h - 1)); // 左下
                // 辺の中点
                points.add(4, new PointF(w / 2.0f, 0));
                points.add(5, new PointF(w - 1, h / 2.0f));
                points.add(6, new PointF(w / 2.0f, h - 1));
                points.add(7, new PointF(0, h / 2.0f));
                // 無変形の座標を追加。
                initialPoints.add(0, new PointF(0, 0)); // 左上
                initialPoints.add(1, new PointF(w - 1, 0)); // 右上
                initialPoints.add(2, new PointF(w - 1, h - 1)); // 右下
                initialPoints.add(3, new PointF(0, h - 1)); // 左下
                // 辺の中点
                initialPoints.add(4, new PointF(w / 2.0f, 0));
                initialPoints.add(5, new PointF(w - 1, h / 2.0f));
                initialPoints.add(6, new PointF(w / 2.0f, h - 1));
                initialPoints.add(7, new PointF(0, h / 2.0f));
            }
        }
    }

    /**
     * 画像をトリミングします。
     * 初期化時に設定した画像やポイントリストを変更します。
     * 画像が設定されていない場合は何も動作しません。
     */
    public void cropImage() {
        // Drawableから常にBitmapで処理するようにする。
        // 範囲は点の最大最小値で囲まれる四角形。
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // トリミング画像の大きさを取得。
        PointF srcSize = getTrimmingSize();
        // A size of at least 1 keeps Bitmap.createBitmap from receiving a zero dimension.
        if (srcSize.x <= 0) {
            srcSize.x = 1;
        }
        if (srcSize.y <= 0) {
            srcSize.y = 1;
        }
        // トリミング用の座標を更新。初期座標だけ。
        PointF initPt = new PointF(0, 0);
        // The undeformed corners become the output rectangle, so the homography maps that
        // rectangle onto the user's quadrilateral in the source image.
        initialPoints.set(0, initPt);
        initPt = new PointF(srcSize.x - 1, 0);
        initialPoints.set(1, initPt);
        initPt = new PointF(srcSize.x - 1, srcSize.y - 1);
        initialPoints.set(2, initPt);
        initPt = new PointF(0, srcSize.y - 1);
        initialPoints.set(3, initPt);

        // 変形後の結果を取得します。
        Matrix mat = getHomographyMatrix();
        // 逆行列が必要。
        Matrix mat2 = new Matrix();
        // The inverse maps source pixels into the output, so drawing the source with it lands the
        // quadrilateral on the rectangle.
        mat.invert(mat2);

        // 画像を作成。
        Bitmap bitmap0 = ((BitmapDrawable) d).getBitmap();
        // The (int) cast drops any fraction of the size; the new bitmap uses the source bitmap's
        // config.
        Bitmap bitmap1 = Bitmap.createBitmap((int) srcSize.x, (int) srcSize.y, bitmap0.getConfig());
        Canvas canvas = new Canvas(bitmap1);
        paint.reset();
        paint.setFilterBitmap(true);
        canvas.drawBitmap(bitmap0, mat2, paint);
        // The parent's setImageBitmap clears fitted, so the cropped image is fitted again on the
        // next layout.
        setImageBitmap(bitmap1);

        // ポイントを再定義。
        initPoints();
        // 点を画面に反映。
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final float x0 = 0;
        final float y0 = 0;
        int maxItems = 8;
        // Unused slots stay at the origin when fewer than eight handles exist.
        float[] values = {x0, y0, x0, y0, x0, y0, x0, y0, x0, y0, x0, y0, x0, y0, x0, y0, };
        for (int i = 0; i < Math.min(points.size(), maxItems); i++) {
            PointF item = points.get(i);
            values[i * 2 + 0] = item.x;
            values[i * 2 + 1] = item.y;
        }
        float density = getResources().getDisplayMetrics().density;
        {
            // Handles are mapped with the current image matrix, so they follow the image's pan,
            // zoom and rotation.
            getImageMatrix().mapPoints(values);
        }

        // 点の座標を変形した後で、各点と辺を引きます。

        final int innerBall = 16;
        final int outerBall = innerBall + 2;

        // Handles are drawn as 18 dp stroked circles with a 2 dp line.
        int r = (int) (density * outerBall);
        paint.setStrokeWidth(2f * density); // 線を細めに。
        paint.setStyle(Paint.Style.STROKE);
        // 点を塗ります。
        for (int i=0; i<points.size(); i++) {
            paint.setColor(i == selectedIndex ? Color.GREEN : Color.RED);
            int x = i * 2;
            float xx = values[x + 0];
            float yy = values[x + 1];
            canvas.drawCircle(xx, yy, r, paint);
        }

        paint.setColor(Color.BLUE); // 辺の色
        // Edges are drawn only when all eight handles exist: the four sides of the quadrilateral
        // plus two lines joining opposite midpoints.
        if (points.size() >= 8) {
            canvas.drawLine(values[0], values[1], values[2], values[3], paint); // 0 -> 1
            canvas.drawLine(values[2], values[3], values[4], values[5], paint); // 1 -> 2
            canvas.drawLine(values[4], values[5], values[6], values[7], paint); // 2 -> 3
            canvas.drawLine(values[6], values[7], values[0], values[1], paint); // 3 -> 0
            canvas.drawLine(values[8+0], values[8+1], values[12+0], values[12+1], paint); // 4 -> 6
            canvas.drawLine(values[10+0], values[10+1], values[14+0], values[14+1], paint); // 5 -> 7
        }

    }

    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        // Each new image gets fresh handles at its corners and edge midpoints.
        initPoints();
    }

    @Override
    public void setImageDrawable(final Drawable d) {
        super.setImageDrawable(d);
        initPoints();
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        initPoints();
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

}
