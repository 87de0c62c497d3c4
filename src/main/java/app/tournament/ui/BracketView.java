/*
 * A vertical LinearLayout that stands for one match, with each of its children being either a
 * nested BracketView or a plain team view. It draws the connecting lines in its own left padding.
 * winner records which child won (0 upper, 1 lower, -1 none); setWinner, selectWinnerAt, swapSides
 * and clearWinners change it, and onDraw paints a decided path in red. numberMatches walks the
 * tree level by level from the deepest, numbering matches through the shared static matchCounter,
 * and findNodeByMatchNumber finds a match again by that number.
 */
package app.tournament.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;

/**
 * トーナメント表のブラケットを表すビュー
 */
public class BracketView extends LinearLayout {

    /**
     * Shared by every line and the match number text; onDraw sets its color and width before each
     * use.
     */
    public Paint linePaint = new Paint();

    /**
     * 試合結果の勝者番号 (0=上, 1=下, -1=未確定)
     */
    public int winner = -1;

    /**
     * 試合結果を設定する
     */
    public void setWinner(int win) {
        if (win < 0 && win >= getChildCount()) {
            win = -1;
        }
        // Only a real change redraws. The parent is invalidated too because its onDraw reads this
        // view's winner to decide whether the stub leading here is red.
        if (winner != win) {
            winner = win;
            invalidate();
            ViewParent parent = getParent();
            if (parent != null && parent.getClass() == BracketView.class) {
                ((BracketView)parent).invalidate(); // 親を更新
            }
        }
    }

    /**
     * 試合結果を取得する
     */
    public int getWinner() {
        return winner;
    }

    /**
     * 勝者のViewを取得する
     */
    public View getWinnerView() {
        // Follows the winner down through nested brackets to the team view that won. If some level
        // is undecided it returns that BracketView itself, which callers check by class to spot an
        // undecided match.
        View view = this;
        if (winner >= 0) {
            View child = getChildAt(winner);
            if (child != null) {
                view = child;
                if (view.getClass() == BracketView.class) {
                    view = ((BracketView)view).getWinnerView();
                }
            }
        }
        return view;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Left padding holds the branch lines: 28dp for nested or detached brackets, 35dp for a
        // bracket whose parent is some other layout, e.g. 35 × 2.0 density = 70px.
        float d = getResources().getDisplayMetrics().density;
        // paddingLeft 左枠分
        int paddingLeft = 35;
        if (getParent() == null || getParent().getClass() == BracketView.class) {
            paddingLeft = 28;
        }
        setPadding((int)(paddingLeft * d), getPaddingTop(), getPaddingRight(), getPaddingBottom());
        // 枝分かれしてないビューの最小サイズ指定
        for (int i = 0; i < getChildCount(); i ++) {
            View view = getChildAt(i);
            // Team views get a 28dp minimum height so each leaf keeps room for its stub.
            if (view != null && view.getClass() != BracketView.class) {
                view.setMinimumHeight((int)(28 * d)); // 最小高さ28dp
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public BracketView(Context context) {
        super(context, null);
        setOrientation(LinearLayout.VERTICAL);
        float d = getResources().getDisplayMetrics().density;
        // Padding is set here so the first layout pass already leaves room for the lines;
        // setWillNotDraw(false) is needed because a LinearLayout otherwise skips onDraw.
        setPadding((int)(28 * d), getPaddingTop(), getPaddingRight(), getPaddingBottom()); // 固定分確保
        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float d = getResources().getDisplayMetrics().density;
        final int paddingLeft = getPaddingLeft();
        final int height = getHeight();
        // top and bottom start at the vertical center and widen to the highest and lowest visible
        // child centers, giving the span of the vertical connector.
        int top = height / 2, bottom = top; // 上下の端をまず中央としてから
        int middle = height / 2;
        int winnerY = middle;
        // hx is the x of the vertical connector, 20dp left of the content edge; e.g. with 28dp
        // padding it sits at 8dp, and each child gets a stub from hx to the padding edge.
        int hx = paddingLeft - (int)(20 * d);
        for (int i = 0; i < getChildCount(); i ++) {
            final View view = getChildAt(i);
            final int visibility = view.getVisibility();
            if (visibility == VISIBLE) {
                final float x0 = hx, x1 = paddingLeft;
                int y2 = (view.getTop() + view.getBottom()) / 2;
                if (y2 > bottom) {
                    bottom = y2;
                }
                if (y2 < top) {
                    top = y2;
                }
                boolean gox = (i == winner); //勝者の子ノード
                if (gox) {
                    winnerY = y2; // 勝者の子ノードの中央行
                }
                // 通過状態を調べる
                if (view.getClass() == BracketView.class) {
                    int winOfSub = ((BracketView)view).getWinner();
                    gox |= (winOfSub >= 0); //子ノードで
                }
                if (gox) {
                    // 勝者通過ライン
                    linePaint.setColor(Color.RED);
                    linePaint.setStrokeWidth(3.0F * d); //3dp
                } else {
                    // 通常ライン
                    linePaint.setColor(Color.BLACK);
                    linePaint.setStrokeWidth(2.0F * d); //2dp
                }
                canvas.drawLine(x0, y2, x1, y2, linePaint);
            }
        }
        // The connector and the outgoing line to the left edge are drawn black first, then
        // overdrawn in red below once this match is decided.
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2.0F * d);
        canvas.drawLine(hx, top, hx, bottom, linePaint); // 縦ライン
        canvas.drawLine(0, middle, hx, middle, linePaint); // 横ライン
        if (matchNumber > 0) {
            // 試合番号を描画
            linePaint.setTextSize(9 * d);
            // The number sits 3dp right of the connector and half the 9dp text size below the
            // middle, so it lines up with the outgoing line.
            canvas.drawText(String.valueOf(matchNumber), hx + 3*d, middle + 9*d/2, linePaint);
        }
        if (winner >= 0) {
            // 勝者通過ライン
            linePaint.setColor(Color.RED);
            linePaint.setStrokeWidth(3.0F * d);
            // Red runs from the middle to the winning child's center, then out to the left edge
            // toward the next match.
            canvas.drawLine(hx, middle, hx, winnerY, linePaint);
            canvas.drawLine(0, middle, hx, middle, linePaint);
        }
    }

    /**
     * 試合番号（>= 1）
     */
    public int matchNumber = 0;

    /**
     * 試合番号を設定する
     */
    public void setMatchNumber(int number) {
        matchNumber = number;
    }

    /**
     * 試合番号を取得する
     */
    public int getMatchNumber() {
        return matchNumber;
    }

    /**
     * カウンタ
     */
    public static int matchCounter;

    /**
     * 試合順に試合番号を付ける
     */
    public void numberMatches() {
        // Levels run from the deepest upward so a round is numbered before the next one; e.g. in a
        // 4-team bracket the two first-round matches get 1 and 2 and the root gets 3.
        matchCounter = 0;
        for (int i = getNestLevel(); i > 0; i --) {
            setMatchOrderOnNestLevel(i);
        }
    }

    /**
     * 指定した階層で試合順に試合番号を付ける
     */
    private void setMatchOrderOnNestLevel(int nestLevel) {
        // The argument counts down as the walk descends, and the node reached at 1 is numbered, so
        // each pass numbers nodes a fixed distance below the caller in upper-to-lower order.
        if (nestLevel == 1) { // 末端の階層の場合
            matchNumber = ++ matchCounter;
            invalidate();
            return;
        }
        for (int i = 0; i < getChildCount(); i ++) {
            View view = getChildAt(i);
            if (view.getClass() == BracketView.class) {
                BracketView bracket = (BracketView)view;
                bracket.setMatchOrderOnNestLevel(nestLevel - 1);
            }
        }
    }

    /**
     * 試合番号からノードを取得する
     */
    public BracketView findNodeByMatchNumber(int number) {
        // Depth-first, upper child before lower; the first match found is returned, or null when
        // none has the number.
        BracketView found = null;
        if (matchNumber == number) {
            found = this;
        } else {
            // 子ノードで検索
            for (int i = 0; i < getChildCount(); i ++) {
                View view = getChildAt(i);
                if (view != null && view.getClass() == BracketView.class) {
                    BracketView bracket = (BracketView)view;
                    BracketView child = bracket.findNodeByMatchNumber(number);
                    if (child != null) {
                        found = child;
                        break;
                    }
                }
            }
        }
        return found;
    }

    /**
     * 再帰的に左右入替え
     */
    public void swapSides(boolean recursive) {
        // 左右入替え
        View vSwap = getChildAt(1);
        // Moving child 1 to index 0 swaps the halves, and winner is flipped so it still points at
        // the same child; a node with fewer than two children is left as is.
        if (vSwap != null) {
            if (winner == 0) {
                winner = 1;
            } else if (winner == 1) {
                winner = 0;
            }
            removeView(vSwap);
            addView(vSwap, 0);
        }
        if (recursive) {
            for (int i = 0; i < getChildCount(); i ++) {
                View view = getChildAt(i);
                if (view != null && view.getClass() == BracketView.class) {
                    ((BracketView)view).swapSides(true);
                }
            }
        }
    }

    /**
     * 子を含むネストの階層の深さを取得する(1=末端)
     */
    public int getNestLevel() {
        // A node without nested brackets is level 1; otherwise it is one more than its deepest
        // child, e.g. 3 for the root of an 8-team bracket.
        int level = 1;
        for (int i = 0; i < getChildCount(); i ++) {
            View view = getChildAt(i);
            if (view.getClass() == BracketView.class) {
                BracketView bracket = (BracketView)view;
                int nestLevel = bracket.getNestLevel() + 1;
                if (nestLevel > level) {
                    level = nestLevel;
                }
            }
        }
        return level;
    }

    /**
     * Clears this bracket's winner, recurses into nested brackets and releases the pictures of
     * TeamImageView children; other child types are skipped.
     */
    public void clearWinners() {
        // setWinner(-1) also redraws this view and its parent when a winner had been set.
        setWinner(-1);
        for (int i = 0; i < getChildCount(); i ++) {
            View view = getChildAt(i);
            if (view.getClass() == BracketView.class) {
                BracketView bracket = (BracketView)view;
                bracket.clearWinners();
            } else if (view.getClass() == TeamImageView.class) {
                TeamImageView teamview = (TeamImageView)view;
                teamview.releaseImage();
            }
        }
    }

    /**
     * Taps in the left padding choose a winner. The band from 10dp above the top child center down
     * to the middle picks 0, and the band from the middle to 10dp below the bottom child center
     * picks 1. Tapping the side already chosen clears the result, and taps elsewhere change
     * nothing.
     */
    public void selectWinnerAt(float x, float y) {
        float d = getResources().getDisplayMetrics().density;
        int paddingLeft = getPaddingLeft();
        int height = getHeight();
        int middle = height / 2;
        int top = middle, bottom = middle;
        for (int i = 0; i < getChildCount(); i ++) {
            View view = getChildAt(i);
            int y2 = (view.getTop() + view.getBottom()) / 2;
            if (y2 > bottom) {
                bottom = y2;
            }
            if (y2 < top) {
                top = y2;
            }
        }
        // Rect指定(L,T,R,B) 上下の端から10dpの余裕を持たせる
        Rect rect = new Rect();
        rect.set(0, top - (int)(10 * d), paddingLeft, middle);
        if (rect.contains((int)x, (int)y)) {
            // 上ブラケットを選択
            if (winner != 0) {
                setWinner(0);
                return;
            }
        } else {
            rect.set(0, middle, paddingLeft, bottom + (int)(10 * d));
            if (!rect.contains((int)x, (int)y)) {
                return;
            }
            // 下ブラケットを選択
            if (winner != 1) {
                setWinner(1);
                return;
            }
        }
        // ブラケットをクリアする
        setWinner(-1);
    }

}
