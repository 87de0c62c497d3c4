/*
 * Shows a drawable through an image matrix and lets the user drag it with one finger and
 * pinch-zoom it with two. After each change the matrix is corrected so the image stays centred or
 * pinned against the view edges. onTouch is a small state machine over mode (0 idle, 1 touched, 2
 * dragging, 3 zooming): it edits the current image matrix, passes it through clampMatrix and
 * stores it with setImageMatrix. fitImage places a new image once, scaled to fit and turned 90
 * degrees when its orientation differs from the view's; onLayout calls it while fitted is false,
 * and any setImageMatrix call sets fitted so later layouts keep the user's placement.
 */
package app.tournament.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 画像ビュー。
 */
public class MatrixGestureImageView extends AppCompatImageView implements View.OnTouchListener {

    // 画像の拡大縮小、移動だけなのでこれだけでよい。

    // タッチされた状態の定義に使用されます。
    // 何もしていない:0      タッチ:1      ドラッグ:2      ズーム:3
    public int mode = 0;

    // フレームごとの移動に対するもの。
    public PointF downPoint = new PointF(); // タッチダウンした点。
    /**
     * Position of the previous move event; each drag step translates by the difference from it, so
     * motion is applied in increments rather than measured from downPoint.
     */
    public PointF lastPoint = new PointF();
    /**
     * Finger spacing at the previous zoom step; each move scales by newSpan/lastSpan, so the steps
     * multiply up, e.g. spans 100 -> 120 -> 150 give 1.2 then 1.25, a total of 1.5.
     */
    public float lastSpan = 1.0f;
    // 指0の初期位置と指1の初期位置の中点。ズームの時に使う。
    public PointF midPoint = new PointF();

    /**
     * ビューを生成して、自身をタッチリスナーに設定します。
     *
     * @param context 現在のコンテキスト
     * @param attrs     Viewの属性。
     * @param defStyleAttr    Viewのデフォルトスタイル。
     */
    public MatrixGestureImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The view listens to its own touches, so the overridable onTouch receives every event the
        // view gets.
        setOnTouchListener(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The matrix is edited here and then passed back through setImageMatrix, which makes the
        // change take effect and marks the view as fitted.
        Matrix mat = getImageMatrix();
        // Masking strips the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        final int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            // タッチパネルに触った場合きっかけとなります。
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(event.getX(), event.getY());
                downPoint.set(lastPoint);
                // ここでは移動とは限らない(単にタッチした状態)
                mode = 1;
                // Returning true on the down event is what keeps the move and up events of this
                // gesture coming to the listener.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mode = 0;
                return true;
            case MotionEvent.ACTION_MOVE:
                // すべっている場合、すべった分だけ移動行列をかけます。
                if (mode == 1) {
                    PointF newPoint = new PointF();
                    newPoint.set(event.getX(), event.getY());
                    // Dragging starts only past 22 dp from the down point, e.g. 44 px at density
                    // 2; smaller jitter stays in mode 1 and leaves the image still.
                    float density = getResources().getDisplayMetrics().density;
                    float diff = (float) Math.sqrt((newPoint.x - downPoint.x) * (newPoint.x - downPoint.x) + (newPoint.y - downPoint.y) * (newPoint.y - downPoint.y));
                    if (diff > 22.0f * density) {       // 一定距離以上動いた場合。
                        // 移動モードに入ります。
                        mode = 2;
                        // lastPoint still equals downPoint here, so the first translation covers
                        // the whole distance moved inside the threshold and the image catches up
                        // with the finger.
                        mat.postTranslate(newPoint.x - lastPoint.x, newPoint.y - lastPoint.y);
                        lastPoint = newPoint;
                        // ここでも境界チェック
                        clampMatrix(mat);
                        setImageMatrix(mat);
                        invalidate();
                    }
                    return true;
                }
                // While dragging, each move applies only the offset since the previous event.
                if (mode == 2) {
                    PointF newPoint = new PointF();
                    newPoint.set(event.getX(), event.getY());
                    mat.postTranslate(newPoint.x - lastPoint.x, newPoint.y - lastPoint.y);
                    lastPoint = newPoint;
                    // ここでも境界チェック
                    clampMatrix(mat);
                    setImageMatrix(mat);
                    invalidate();
                    return true;
                }
                if (mode == 3) {
                    // 指を離していない場合。ズーム処理。
                    float newSpan = getFingerSpacing(event);
                    // Scaling is about the midpoint captured when the second finger went down, not
                    // the current midpoint, so the zoom centre does not follow the fingers.
                    mat.postScale(newSpan/lastSpan, newSpan/lastSpan, midPoint.x, midPoint.y);
                    // ここでも境界チェック
                    clampMatrix(mat);
                    setImageMatrix(mat);
                    invalidate();
                    // Updated after applying the ratio so the next step is measured from this
                    // event.
                    lastSpan = newSpan;
                    return true;
                }
                // Moves in mode 0, e.g. after one of two fingers was lifted, are consumed without
                // changing the image.
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger switches to zoom from any mode; pointer indices 0 and 1 are the
                // first two fingers.
                mode = 3;
                // 今の指の座標の中点。
                float x0 = event.getX(0);
                float y0 = event.getY(0);
                float x1 = event.getX(1);
                float y1 = event.getY(1);
                midPoint.x = (x0 + x1) / 2.0f;
                midPoint.y = (y0 + y1) / 2.0f;
                // getFingerSpacing never returns less than 10, so lastSpan cannot be zero when it
                // is used as a divisor.
                lastSpan = getFingerSpacing(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Lifting any finger ends the gesture; the finger that remains does not resume
                // dragging until a new down event.
                mode = 0;
                return true;
        }
        // 処理しなかったイベントはクリックとして扱う。
        return v.performClick();
    }

    /**
     * 渡されたマトリックスに、画像がビューの範囲に収まるような補正を適用します。
     *
     * @param matrix 補正するマトリックス
     */
    public final void clampMatrix(Matrix matrix) {
        // Without a drawable there is nothing to measure, and the matrix is left unchanged.
        Drawable d = this.getDrawable();
        if (d == null) {
            return;
        }
        // ビットマップ自身のサイズ。
        Rect sourceRect = d.copyBounds();
        // 表示されるViewの範囲。
        RectF viewRect = new RectF(0, 0, getWidth(), getHeight());
        // このマトリックスにセットされた範囲。
        RectF targetRect = mapRect(matrix, sourceRect);

        // If the mapped image is smaller than the view in both directions, it is enlarged by the
        // smaller ratio so it fills one direction, e.g. view 1000x800 and image 500x200 give
        // min(2, 4) = 2, i.e. 1000x400; the scale is about the origin, so the rectangle is mapped
        // again afterwards.
        float viewW = viewRect.right - viewRect.left;
        float targetW = targetRect.right - targetRect.left;
        float scale;
        if (viewW > targetW) {
            float viewH = viewRect.bottom - viewRect.top;
            float targetH = targetRect.bottom - targetRect.top;
            if (viewH > targetH) {
                // 自動リサイズします。
                scale = Math.min(viewW / targetW, viewH / targetH);
                matrix.postScale(scale, scale);
                targetRect = mapRect(matrix, sourceRect);
            }
        }

        // Per axis: an image no wider than the view is centred; an image with a gap on one side is
        // shifted just enough to close it, e.g. view 0..1000 and image 100..1500 give max(-100,
        // -500) = -100, so the image becomes 0..1400; an image that covers the view on both sides
        // is not moved.
        float deltaX = 0;
        float deltaY = 0;
        // とりあえず、ドキュメントすべてが見えるようにする。
        float width = viewRect.right - viewRect.left;
        // Here width holds the view width and height the mapped image width; the vertical pass
        // below reuses both variables with the roles swapped.
        float height = targetRect.right - targetRect.left;
        if (width >= height) {
            // 横方向で画像がビューに収まっている場合。センタリングします。
            deltaX = (viewRect.left + viewRect.right - (targetRect.left + targetRect.right)) / 2.0f;
        } else if (viewRect.left < targetRect.left && viewRect.right < targetRect.right) {
            // 画像の端がビューの内側に入っている場合。
            // クリッピングを行います。
            deltaX = Math.max(viewRect.left - targetRect.left, viewRect.right - targetRect.right);
        } else if (viewRect.left > targetRect.left && viewRect.right > targetRect.right) {
            // 画像の端がビューの内側に入っている場合。
            // クリッピングを行います。
            deltaX = Math.min(viewRect.left - targetRect.left, viewRect.right - targetRect.right);
        }
        // 縦方向
        height = viewRect.bottom - viewRect.top;
        width = targetRect.bottom - targetRect.top;
        if (height >= width) {
            deltaY = (viewRect.top + viewRect.bottom - (targetRect.top + targetRect.bottom)) / 2.0f;
            // センタリングします。
        } else if (viewRect.top < targetRect.top && viewRect.bottom < targetRect.bottom) {
            // 画像の端がビューの内側に入っている場合。
            // クリッピングを行います。
            deltaY = Math.max(viewRect.top - targetRect.top, viewRect.bottom - targetRect.bottom);
        } else if (viewRect.top > targetRect.top && viewRect.bottom > targetRect.bottom) {
            // 画像の端がビューの内側に入っている場合。
            // クリッピングを行います。
            deltaY = Math.min(viewRect.top - targetRect.top, viewRect.bottom - targetRect.bottom);
        }

        // 渡されたマトリックスにtranslateをかける。
        if (deltaX != 0 || deltaY != 0) {
            // postTranslate applies the shift after the existing transform, so deltaX and deltaY
            // are in view pixels.
            matrix.postTranslate(deltaX, deltaY);
            // 反映されるのは次の描画で。
        }
    }

    /**
     * 変換後のRectを戻します。
     *
     * @param m 変換マトリックス
     * @param rect 変換前の範囲
     * @return 変換後の四隅を囲む範囲
     */
    public RectF mapRect(Matrix m, Rect rect) {
        // transform the source rectangle into screen space
        float[] polyXY = new float[8];
        // All four corners are mapped, not only two, because a rotated matrix can move any corner
        // to any side; the result is the bounding box of the four.
        RectF resultRect = new RectF();
        polyXY[0] = rect.left;
        polyXY[1] = rect.top;
        polyXY[2] = rect.left;
        polyXY[3] = rect.bottom;
        polyXY[4] = rect.right;
        polyXY[5] = rect.top;
        polyXY[6] = rect.right;
        polyXY[7] = rect.bottom;
        m.mapPoints(polyXY);

        resultRect.left = Math.min(Math.min(polyXY[0], polyXY[2]), Math.min(polyXY[4], polyXY[6]));
        resultRect.right = Math.max(Math.max(polyXY[0], polyXY[2]), Math.max(polyXY[4], polyXY[6]));
        resultRect.top = Math.min(Math.min(polyXY[1], polyXY[3]), Math.min(polyXY[5], polyXY[7]));
        resultRect.bottom = Math.max(Math.max(polyXY[1], polyXY[3]), Math.max(polyXY[5], polyXY[7]));
        return resultRect;
    }


    /**
     * マルチタッチでタッチされた2本の指の間隔を取得します。
     *
     * @param event タッチイベント
     * @return 2本の指の間隔。
     */
    public final float getFingerSpacing(MotionEvent event) {
        // The 10 px floor keeps the zoom ratio finite when the two fingers nearly coincide.
        float spacing = Math.max(10.0f, (float) Math.sqrt((event.getX(0) - event.getX(1)) * (event.getX(0) - event.getX(1)) +
                (event.getY(0) - event.getY(1)) * (event.getY(0) - event.getY(1))));
        return spacing;
    }

    /**
     * 画像を左回りに90度回転します。
     */
    public void rotateLeft() {
        // 中央の点の周りで90度回転。
        float w = getWidth();
        float h = getHeight();
        Matrix mat = getImageMatrix();
        // Rotates about the view centre; clampMatrix then re-centres the image or pins it to the
        // view edges.
        mat.postRotate(-90.0f, w / 2, h / 2);
        // 境界チェック。
        clampMatrix(mat);
        setImageMatrix(mat);
        invalidate();

    }

    /**
     * 画像を右回りに90度回転します。
     */
    public void rotateRight() {
        // 中央の点の周りで90度回転。
        float w = getWidth();
        float h = getHeight();
        Matrix mat = getImageMatrix();
        mat.postRotate(90.0f, w / 2, h / 2);
        // 境界チェック。
        clampMatrix(mat);
        setImageMatrix(mat);
        invalidate();
    }

    /**
     * 画像をCenterInsideと同様にビューへ収まるように配置します。
     * ビューと画像の縦横の向きが異なる場合は90度回転します。
     */
    public final void fitImage() {
        // Before layout, a zero view size would give a zero scale; returning here leaves fitted
        // false so onLayout tries again.
        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Drawable d = this.getDrawable();
        if (d == null) {
            return;
        }
        float width = getWidth();
        float height = getHeight();
        float imageWidth = d.getIntrinsicWidth();
        float imageHeight = d.getIntrinsicHeight();

        // ビューと画像の縦横の向きが同じ場合は回転する必要はない。
        float rotationDegree = 0.0f;
        // True when the orientations match: a landscape view with a landscape image, or a
        // non-landscape view with a portrait or square image; otherwise the image is turned and
        // its dimensions are swapped.
        if (width > height ? imageWidth > imageHeight : imageWidth <= imageHeight) {
            // 回転しない場合。
            rotationDegree = 0.0f;
        }
        else {
            // 画像を90度回転する場合。
            rotationDegree = 90.0f;
            float tmp = imageWidth;
            imageWidth = imageHeight;
            imageHeight = tmp;
        }


        // scaleは幅、高さごとに求めたものの最小をとります。
        float scale = Math.min(width / imageWidth, height / imageHeight);
        Matrix mat = getImageMatrix();
        // scaleをかける
        mat.setScale(scale, scale);
        // (baseX, baseX)を中心に回転すると、回転後の画像が(0, 0)-(imageWidth, imageHeight)に収まる。
        float baseX = imageWidth / 2;
        mat.preRotate(rotationDegree, baseX, baseX);
        // センタリングします。→→→この中央は回転後の中央です。
        float translateX = (float) ((width - imageWidth * scale) / 2.0);
        float translateY = (float) ((height - imageHeight * scale) / 2.0);
        mat.postTranslate(translateX, translateY);
        setImageMatrix(mat);
        // The MATRIX scale type is what makes the view draw with the image matrix instead of a
        // computed one.
        setScaleType(ImageView.ScaleType.MATRIX);
        invalidate();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // 未初期化の場合に初期化します。
        if (!fitted) {
            // Layout is the first point where the view size is known; after a matrix has been set,
            // the layout no longer refits.
            fitImage();
        }
    }

    @Override
    public void setImageMatrix(Matrix imageMatrix) {
        super.setImageMatrix(imageMatrix);
        // Every matrix set, including each gesture step, marks the view as fitted.
        fitted = true;
    }



    // 初期化されたかどうかのフラグ。
    public boolean fitted = false;


    @Override
    public void setImageBitmap(final Bitmap bm) {
        super.setImageBitmap(bm);
        // A new bitmap is fitted again on the next layout.
        fitted = false;
    }

    @Override
    public void setImageDrawable(final Drawable d) {
        super.setImageDrawable(d);
        // fitImage sets fitted through setImageMatrix when the view already has a size; fitted is
        // cleared afterwards so the next layout fits the image again.
        fitImage();
        fitted = false;
    }

    @Override
    public void setImageURI(final Uri uri) {
        super.setImageURI(uri);
        fitted = false;
    }

    @Override
    public boolean performClick() {
        // onTouch falls back to this for actions it does not handle.
        return super.performClick();
    }
}
