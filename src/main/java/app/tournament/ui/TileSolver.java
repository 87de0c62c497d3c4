/*
 * Cleans up and then thins an image held as colour ints in row-major order, where every non-white
 * pixel counts as set. solve slides a 4x4 window over the image and matches each block, and then a
 * quarter-turned view of it, against a table of target, mask and replacement patterns. It marks
 * rewritten blocks RED and finally turns RED into BLACK. thinPixels repeatedly strips edge pixels
 * in two alternating directional sub-passes until a sub-pass removes nothing. Both methods edit
 * the shared pixels array in place and stop early once aborted is set.
 */
package app.tournament.ui;

import android.graphics.Color;

// 4x4パターンによる補正ルーチンと、
// 細線化ルーチン(形態変換による)
public class TileSolver {
    // 処理を打ち切るためのフラグ
    public boolean aborted;

    /**
     * Pixel (x, y) is at x + y * width. The array is edited in place, so the caller sees the
     * result in the array it passed in. It must hold at least width * height entries.
     */
    public int[] pixels;
    public int width;
    public int height;

    // コンストラクタ
    public TileSolver(int[] pixels, int width, int height){
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        // Starts cleared. Other code may set it to true to end solve after the current row, or
        // thinPixels before its next round.
        aborted = false;
    }


    // 4x4パターンの置き換えフィルタ
    public void solve() {
        // ルールを準備(P,F,Eの順)
        int[][] rules4x4 = new int[13][];
        // Each rule is {target, mask, replacement}. A block matches when its bits under mask equal
        // target, and then the masked bits are replaced by the replacement bits.
        rules4x4[0] = new int[] {
                BitPattern.parse("0000 0110 0100"),
                BitPattern.parse("1110 1110 1110"),
                BitPattern.parse("0000 0010 0100")};
        rules4x4[1] = new int[] {
                BitPattern.parse("0100 1100 0000"),
                BitPattern.parse("1110 1110 1110"),
                BitPattern.parse("0100 1000 0000")};
        rules4x4[2] = new int[] {
                BitPattern.parse("0110 1100 1000"),
                BitPattern.parse("1110 1110 1110"),
                BitPattern.parse("0110 1000 1000")};
        rules4x4[3] = new int[] {
                BitPattern.parse("0010 0110 1100"),
                BitPattern.parse("1110 1110 1110"),
                BitPattern.parse("0010 0010 1100")};
        rules4x4[4] = new int[] {
                BitPattern.parse("0100 1110 0000"),
                BitPattern.parse("1110 1110 0100"),
                BitPattern.parse("0100 1010 0000")};
        rules4x4[5] = new int[] {
                BitPattern.parse("0000 1110 0100"),
                BitPattern.parse("0100 1110 1110"),
                BitPattern.parse("0000 1010 0100")};
        rules4x4[6] = new int[] {
                BitPattern.parse("0000 0110 1100 0000"),
                BitPattern.parse("0100 1110 1110 0110"),
                BitPattern.parse("0000 0110 1000 0000")};
        rules4x4[7] = new int[] {
                BitPattern.parse("0000 1100 0110 0000"),
                BitPattern.parse("0100 1110 1110 1100"),
                BitPattern.parse("0000 1100 0010 0000")};
        rules4x4[8] = new int[] {
                BitPattern.parse("0100 0110 1000 0000"),
                BitPattern.parse("1110 1110 1110 1110"),
                BitPattern.parse("0100 0010 1100 0000")};
        rules4x4[9] = new int[] {
                BitPattern.parse("0000 0010 1100 0100"),
                BitPattern.parse("1110 1110 1110 1110"),
                BitPattern.parse("0000 0110 1000 0100")};
        rules4x4[10] = new int[] {
                BitPattern.parse("0100 1100 0010 0000"),
                BitPattern.parse("1110 1110 1110 1110"),
                BitPattern.parse("0100 1000 0110 0000")};
        rules4x4[11] = new int[] {
                BitPattern.parse("0000 1000 0110 0100"),
                BitPattern.parse("1110 1110 1110 1110"),
                BitPattern.parse("0000 1100 0010 0100")};
        rules4x4[12] = new int[] {
                BitPattern.parse("0100 1100 0011 0010"),
                BitPattern.parse("1111 1111 1111 0111"),
                BitPattern.parse("0100 1010 0001 0010")};
        int outerCount;
        int pat;
        // A block covers rows y to y+3 and columns x to x+3, so the last block ends on the bottom
        // row and the right column. With height or width under 4, no block is checked.
        for (int y = 0; y <= height - 4; y++) {
            // 中断が指示されたらそこで打ち切る。
            if (aborted)
                break;
            outerCount = width - 4;
            for (int x = 0; x <= outerCount; x++) {
                // 4x4のブロックを取り出して判定
                pat = 0;
                // 周辺のデータを取得し、16ビットに割り当て
                for (int u = 0; u < 4; u++) {
                    for (int v = 0; v < 4; v++) {
                        // Bit u * 4 + v holds the pixel at column x + v and row y + u. For
                        // example, row 1, column 2 of the block is bit 6 (value 64). RED left by
                        // an earlier overlapping block also counts as set.
                        if (pixels[(x + v) + (y + u) * width] != Color.WHITE) {
                            pat |= (1 << (u * 4 + v));
                        }
                    }
                }
                boolean modified = false;
                // All-white blocks skip the rule scan and are left untouched.
                if (pat != 0) {
                    for (int p = 0; p < 13; p++) {
                        // All 13 rules are tried without stopping at a match, so a later rule sees
                        // the pattern already rewritten by an earlier one.
                        if ((pat & rules4x4[p][1]) != rules4x4[p][0])
                            continue;
                        modified = true;
                        pat &= ~rules4x4[p][1];
                        pat |= rules4x4[p][2];
                    }
                    // A modified block is rewritten whole. Every set bit becomes RED and every
                    // clear bit WHITE, so untouched non-white pixels in the block also become RED.
                    if (modified) {
                        for (int u = 0; u < 4; u++) {
                            for (int v = 0; v < 4; v++) {
                                if ((pat & (1 << (u * 4 + v))) != 0)
                                    pixels[(x + v) + (y + u) * width] = Color.RED;
                                else
                                    pixels[(x + v) + (y + u) * width] = Color.WHITE;
                            }
                        }
                    }
                }
                // 今度は回転させる
                modified = false;
                pat = 0;
                // 周辺のデータを取得し、16ビットに割り当て
                for (int u = 0; u < 4; u++) {
                    for (int v = 0; v < 4; v++) {
                        // The same block is read again after any rewrite above, now turned a
                        // quarter turn. Pattern row u comes from column x + u, and pattern column
                        // v from row y + 3 - v. This lets the one rule table also cover rotated
                        // shapes. For example, bit 0 is the bottom-left pixel (x, y + 3).
                        if (pixels[(x + u) + (y + 3 - v) * width] != Color.WHITE) {
                            pat |= (1 << (u * 4 + v));
                        }
                    }
                }
                for (int p = 0; p < 13; p++) {
                    if ((pat & rules4x4[p][1]) != rules4x4[p][0])
                        continue;
                    modified = true;
                    pat &= ~rules4x4[p][1];
                    pat |= rules4x4[p][2];
                }
                if (modified) {
                    for (int u = 0; u < 4; u++) {
                        for (int v = 0; v < 4; v++) {
                            // Written back through the same rotated mapping, so each bit lands on
                            // the pixel it was read from.
                            if ((pat & (1 << (u * 4 + v))) != 0)
                                pixels[(x + u) + (y + 3 - v) * width] = Color.RED;
                            else
                                pixels[(x + u) + (y + 3 - v) * width] = Color.WHITE;
                        }
                    }
                }

            }
        }

        // 真っ赤なところは黒にする
        for (int u = 0; u < width * height; u++) {
            // RED stays non-white during the scan, so later overlapping blocks still see it. Only
            // after the scan does it become plain BLACK.
            if (pixels[u] == Color.RED)
                pixels[u] = Color.BLACK;
        }

    }




    // 形態変換による細線化を行う
    // 変換は入力された目の状態がどのルールにも当てはまらない場合に
    // 中心画素を消去する。
    // ルールは対になっていて、
    // 周囲の状態とBITMASK(2番目)とのANDがTARGET(1番目)
    // と一致したら当てはまったものとする。
    // 九つの点について、左上から
    // 左上  上  右上
    // 左    中  右
    // 左下  下  右下
    // の順に、ルールは２進数とする。
    // 落ち着くまで繰り返す。
    public void thinPixels() {
        // 1回目(上または右が空いている点)のルール
        int[][] va = new int[][] {
                {BitPattern.parse("000 011 010"), BitPattern.parse("010 011 011")},
                {BitPattern.parse("010 110 000"), BitPattern.parse("110 111 000")},
                {BitPattern.parse("000 010 010"), BitPattern.parse("000 111 010")},
                {BitPattern.parse("000 110 000"), BitPattern.parse("010 110 010")},
                {BitPattern.parse("010 010 000"), BitPattern.parse("010 111 000")},
                {BitPattern.parse("000 011 000"), BitPattern.parse("010 011 010")},
                {BitPattern.parse("000 010 100"), BitPattern.parse("000 110 110")},
                {BitPattern.parse("100 010 000"), BitPattern.parse("110 110 000")},
                {BitPattern.parse("001 010 000"), BitPattern.parse("011 011 000")},
                {BitPattern.parse("000 010 001"), BitPattern.parse("000 011 011")}};
        // 2回目(下または左が空いている点)のルール
        int[][] vb = new int[][] {
                {BitPattern.parse("010 110 000"), BitPattern.parse("110 110 010")},
                {BitPattern.parse("000 011 010"), BitPattern.parse("000 111 011")},
                {BitPattern.parse("000 010 010"), BitPattern.parse("000 111 010")},
                {BitPattern.parse("000 110 000"), BitPattern.parse("010 110 010")},
                {BitPattern.parse("010 010 000"), BitPattern.parse("010 111 000")},
                {BitPattern.parse("000 011 000"), BitPattern.parse("010 011 010")},
                {BitPattern.parse("000 010 100"), BitPattern.parse("000 110 110")},
                {BitPattern.parse("100 010 000"), BitPattern.parse("110 110 000")},
                {BitPattern.parse("001 010 000"), BitPattern.parse("011 011 000")},
                {BitPattern.parse("000 010 001"), BitPattern.parse("000 011 011")}};

        // rulesBase holds va in the first sub-pass and vb in the second. changed records whether
        // the current sub-pass removed any pixel.
        int rulesBase[][] = null;
        boolean changed = true;
        int pat;

        // One round is two sub-passes. The loop ends as soon as a sub-pass removes nothing, even
        // if it is the first one, or when aborted is set.
        while (!aborted) {
            // どのルールにも合致しない全ての点について消す
            for (int ss = 0; ss < 2; ss++) {
                // aborted is checked only at the top of each round, so a round already begun runs
                // on until a sub-pass removes nothing or both sub-passes finish.
                rulesBase = (ss == 0) ? va : vb;
                changed = false;
                // The one-pixel image border is never examined, so border pixels are never removed
                // and the 3x3 reads below stay inside the array.
                for (int y = 1; y < height - 1; y++) {
                    for (int x = 1; x < width - 1; x++) {
                        if (pixels[x + y * width] == Color.WHITE)
                            continue;
                        // 1回目は上か右、2回目は下か左が空いている点のみ対象
                        if (ss == 0) {
                            if ((pixels[x + (y - 1) * width] != Color.WHITE) &&
                                    (pixels[x + 1 + (y - 0) * width] != Color.WHITE)) {
                                continue;
                            }
                        } else {
                            if ((pixels[x + (y + 1) * width] != Color.WHITE) &&
                                    (pixels[x - 1 + (y - 0) * width] != Color.WHITE)) {
                                continue;
                            }
                        }

                        // 中心は常に黒
                        pat = 16;
                        // The eight neighbours fill the bits around the fixed centre value 16:
                        // top-left 256, top 128, top-right 64, left 32, right 8, bottom-left 4,
                        // bottom 2, bottom-right 1. For example, set neighbours only at top and
                        // right give 16 + 128 + 8 = 152.
                        pat += (pixels[x - 1 + (y - 1) * width] != Color.WHITE ? 256 : 0);
                        pat += (pixels[x + (y - 1) * width] != Color.WHITE ? 128 : 0);
                        pat += (pixels[x + 1 + (y - 1) * width] != Color.WHITE ? 64 : 0);
                        pat += (pixels[x - 1 + (y - 0) * width] != Color.WHITE ? 32 : 0);
                        pat += (pixels[x + 1 + (y - 0) * width] != Color.WHITE ? 8 : 0);
                        pat += (pixels[x - 1 + (y + 1) * width] != Color.WHITE ? 4 : 0);
                        pat += (pixels[x + (y + 1) * width] != Color.WHITE ? 2 : 0);
                        pat += (pixels[x + 1 + (y + 1) * width] != Color.WHITE ? 1 : 0);
                        // 当てはまるものが見つからなければ消す
                        boolean matched = false;
                        // A pixel is kept as soon as one rule has its neighbours under mask equal
                        // to target.
                        for (int p = 0; p < rulesBase.length; p++) {
                            if ((pat & rulesBase[p][1]) != rulesBase[p][0])
                                continue;
                            matched = true;
                            break;
                        }
                        if (!matched) {
                            // Marking RED rather than WHITE keeps the pixel non-white for the rest
                            // of this sub-pass. Every decision in the sub-pass therefore uses the
                            // image as it stood at the start, and removals do not cascade along a
                            // line.
                            pixels[x + y * width] = Color.RED;
                            changed = true;
                        }
                    }
                }
                // RED上の点を消す
                for (int y = 0; y < width * height; y++) {
                    // Every RED pixel in the whole array becomes WHITE here, not only those marked
                    // in this sub-pass.
                    if (pixels[y] == Color.RED)
                        pixels[y] = Color.WHITE;
                }
                // もはや消すものがない場合はやめる(パターンの処理が終わったら次へ)
                if (!changed)
                    break;
            }
            // もはや消すものがない場合はやめる
            if (!changed)
                break;
        }
    }



}
