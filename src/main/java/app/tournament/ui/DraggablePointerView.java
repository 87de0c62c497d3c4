/*
 * An image view, built on MatrixGestureImageView, that shows a circular pointer on a spot of the
 * image and lets the user drag it. The pointer position is kept in image coordinates and mapped
 * through the image matrix for drawing and hit tests, so it follows the image when that matrix
 * changes. onTouch consumes presses, moves and releases that start on the pointer and passes the
 * other events on to the parent's handling. Setting a new image hides the pointer.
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
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ドラッグ可能なポインタを持つ画像ビュー
 */
public class DraggablePointerView extends MatrixGestureImageView {

    /**
     * Stored in drawable coordinates, not view coordinates.
     */
    public PointF pointerPosition = new PointF(); // ポインタの位置
    public boolean pointerPlaced = false; // ポインタが配置されているか

    /**
     * Screen-space offset from the finger to the pointer center, so the pointer keeps its place
     * relative to the finger when a drag starts.
     */
    public PointF dragOffset = new PointF(); // ドラッグ時のタッチ位置からポインタまでのずれ
    public boolean dragging = false; // ドラッグ状態

    public DraggablePointerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Paint pointerPaint = new Paint();

    /**
     * Expresses the 27dp on-screen pointer size in image units by mapping a square of that size
     * through the inverse of the image matrix.
     */
    public int getActualPointerSize() {
        float d = getResources().getDisplayMetrics().density;
        final int PTR_SIZE = (int)(27.0f * d); // ポインタ半径（＝27dp）

        int size = PTR_SIZE;
        Rect rect = new Rect(0,0,size,size);
        Matrix imgMatrix = getImageMatrix();
        Matrix invMatrix = new Matrix();
        imgMatrix.invert(invMatrix);
        RectF bounds = mapRect(invMatrix, rect);
        return (int)bounds.width(); // 正確なポインタのサイズ
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (pointerPlaced) {
            float[] pos = new float[] { pointerPosition.x, pointerPosition.y };
            float d = getResources().getDisplayMetrics().density;
            // Converts the stored image coordinates to view coordinates before drawing.
            getImageMatrix().mapPoints(pos);

            // Green while being dragged, red otherwise, drawn as an outline only.
            pointerPaint.setColor(dragging ? Color.GREEN : Color.RED);
            pointerPaint.setStrokeWidth(2.0f * d);
            pointerPaint.setStyle(Paint.Style.STROKE);

            int size = (int)(27.0f * d);
            canvas.drawCircle(pos[0], pos[1], size, pointerPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();
        switch (action & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_DOWN:
        {
            // ポインタの範囲内で押下された場合のみ、ドラッグ状態とする
            final float x = ev.getX(), y = ev.getY();
            final float[] pos = new float[] { pointerPosition.x, pointerPosition.y };
            final float d = getResources().getDisplayMetrics().density;
            getImageMatrix().mapPoints(pos); // ImageViewの表示位置

            final float PTR_SIZE = 27.0f * d; // ポインタ半径（＝27dp）

            // ポインタの当たり判定範囲をチェック
            final RectF area = new RectF();
            // The hit area is the square around the circle, 27dp each way from its center, e.g.
            // 54px each way at density 2.0.
            area.set(pos[0] - PTR_SIZE, pos[1] - PTR_SIZE, pos[0] + PTR_SIZE, pos[1] + PTR_SIZE);
            if (pointerPlaced && area.contains(x, y)) {
                float[] ptr = new float[] { pointerPosition.x, pointerPosition.y }; // ポインタの現在位置
                getImageMatrix().mapPoints(ptr);
                // Offset is taken in view coordinates, matching the event coordinates used by
                // ACTION_MOVE.
                dragOffset.x = ptr[0] - ev.getX();
                dragOffset.y = ptr[1] - ev.getY();
                dragging = true;
                invalidate();
                return true; // ここで終了
            }
        }
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves take effect only after a press that started on the pointer; placePointer
            // clamps the new spot to the image.
            if (dragging) {
                // タッチ位置にずれを加えてポインタの座標を計算
                placePointer(ev.getX() + dragOffset.x, ev.getY() + dragOffset.y);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
            // Ending a drag consumes the release so it is not also treated as a tap. When mode is
            // 1, a tap elsewhere moves the pointer to the release point.
            if (dragging) { // ドラッグ終了状態
                dragging = false;
                invalidate();
                return true;
            } else if (mode == 1) {
                // 押下位置にポインタを表示
                placePointer(ev.getX(), ev.getY());
            }
            break;
        // Cancel drops the drag state and redraws so the pointer turns red again.
        case MotionEvent.ACTION_CANCEL:
            dragging = false;
            invalidate();
            break;
        }
        return super.onTouch(v, ev);
    }

    /**
     * 指定した位置にドラッグ可能なポインタを表示する
     */
    public final void placePointer(float x, float y) {
        // タップした位置をマッピング
        float[] pos = new float[] { x, y };
        Matrix matrix = getImageMatrix();
        Matrix imgMatrix = new Matrix();
        // If the image matrix cannot be inverted, or no drawable is set, the pointer is left
        // unchanged.
        if (matrix.invert(imgMatrix)) {
            imgMatrix.mapPoints(pos); // 画像上の座標
            Drawable drawable = getDrawable();
            if (drawable != null) {
                Rect rect = drawable.getBounds();
                // Clamped into the drawable bounds, e.g. with bounds 0..100 an x of 130 becomes 99
                // and an x of -5 becomes 0.
                if (pos[0] < rect.left) { pos[0] = rect.left; }
                if (pos[0] >= rect.right) { pos[0] = rect.right - 1; }
                if (pos[1] < rect.top) { pos[1] = rect.top; }
                if (pos[1] >= rect.bottom) { pos[1] = rect.bottom - 1; }

                pointerPosition.x = pos[0];
                pointerPosition.y = pos[1];
                pointerPlaced = true;
                invalidate(); // 再描画
            }
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // The old position belongs to the previous image, so the pointer stays hidden until it is
        // placed again.
        pointerPlaced = false;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        pointerPlaced = false;
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        pointerPlaced = false;
    }

}
