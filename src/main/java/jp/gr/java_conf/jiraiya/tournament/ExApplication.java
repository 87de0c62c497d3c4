/*
 * Holds a bitmap and a matrix that one activity sets and another reads.
 */
package jp.gr.java_conf.jiraiya.tournament;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;

/*
   アクティビティ間で画像と行列を受け渡すためのオブジェクト
 */
public class ExApplication extends Application {
    public Bitmap bitmap;
    public Matrix matrix;
}
