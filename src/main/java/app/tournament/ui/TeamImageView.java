/*
 * An ImageView that also carries the URI string of its saved picture, set and read through setURI
 * and getURI or the public field, and that can drop its picture and recycle the bitmap behind it.
 */
package app.tournament.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * トーナメント表のチーム画像ビュー
 * 保存した画像のURI文字列を持つ
 */
public class TeamImageView extends ImageView {

    /**
     * 保存した画像のURI文字列
     */
    public String uri = null;

    public TeamImageView(Context context) {
        super(context);
    }

    public void setURI(String uri) {
        this.uri = uri;
    }

    public String getURI() {
        return uri;
    }

    /**
     * 画像のメモリを開放する
     */
    public void releaseImage() {
        Drawable drawable = getDrawable();
        // The drawable is detached first so the view no longer draws a bitmap that is about to be
        // recycled.
        setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
    }
}
