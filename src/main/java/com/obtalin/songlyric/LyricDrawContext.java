/*
 * Holds one lyric sentence as a StaticLayout for plain drawing and builds a second layout in the
 * current line's paint on demand. layout must run before any size getter or draw, and it drops the
 * current layout so draw rebuilds it. draw centres the current layout in the view and reports its
 * text box through bounds; for word-timed lines it paints the whole text in the sung paint's
 * colour and then repaints, row by row, the part sungChars reports in the current paint's colour.
 */
package com.obtalin.songlyric;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.util.List;

/**
 * One lyric sentence laid out for LyricView: the text wrapped and centred in maxWidth, placed at
 * left/top. The current line is drawn again in the larger current paint, its sung part (by word
 * times) in the highlight colour.
 */
public class LyricDrawContext {
    public String text;
    public List<LyricWord> words;
    public int top;
    public int left;
    /**
     * At least 1; both layouts wrap to this width.
     */
    private int maxWidth;
    private StaticLayout layout;
    /**
     * Built by draw when needed and rebuilt when the current paint's text size changes; null after
     * layout.
     */
    private StaticLayout currentLayout;
    /**
     * A copy of the caller's current paint, so colour changes here leave that paint as it was.
     */
    private TextPaint currentTextPaint;

    public void layout(String text, TextPaint paint, int maxWidth) {
        // A width of 0 or less becomes 1, and null text is laid out as empty.
        this.maxWidth = Math.max(1, maxWidth);
        layout = new StaticLayout(text == null ? "" : text, paint, this.maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        currentLayout = null;
    }

    public int getTop() {
        return top;
    }

    public int getHeight() {
        return layout.getHeight();
    }

    public int getBottom() {
        return top + getHeight();
    }

    public int getRowCount() {
        return layout.getLineCount();
    }

    public int getWidth() {
        // Width of the widest row, not maxWidth.
        return (int) textWidth(layout);
    }

    public void drawAt(Canvas canvas, int offsetY, int color) {
        // The colour is set on the paint given to layout, which keeps it afterwards.
        layout.getPaint().setColor(color);
        canvas.save();
        canvas.translate(left, top + offsetY);
        layout.draw(canvas);
        canvas.restore();
    }

    public void draw(Canvas canvas, Paint sungPaint, Paint currentPaint, int extraHeight, int currentTime, int viewWidth, boolean drawWord, Rect bounds) {
        // A colour change alone does not rebuild the layout; the colour is set on the copy before
        // each draw.
        if (currentLayout == null || currentTextPaint.getTextSize() != currentPaint.getTextSize()) {
            currentTextPaint = new TextPaint(currentPaint);
            currentLayout = new StaticLayout(layout.getText(), currentTextPaint, maxWidth, Layout.Alignment.ALIGN_CENTER, 1f, 0f, false);
        }
        // Centres the wrap width in the view: a 1080 view with maxWidth 900 gives x = 90.
        int x = (viewWidth - maxWidth) / 2;
        int width = (int) textWidth(currentLayout);
        // bounds gets the widest row centred in maxWidth: with x = 90, maxWidth 900 and a 600 row,
        // it spans 240 to 840.
        bounds.set(x + (maxWidth - width) / 2, top, x + (maxWidth + width) / 2, top + currentLayout.getHeight());
        canvas.save();
        canvas.translate(x, top);
        // Without word timing, or with drawWord false, the whole line is drawn once in the current
        // colour.
        if (!drawWord || words == null || words.isEmpty()) {
            currentTextPaint.setColor(currentPaint.getColor());
            currentLayout.draw(canvas);
        } else {
            currentTextPaint.setColor(sungPaint.getColor());
            currentLayout.draw(canvas);
            currentTextPaint.setColor(currentPaint.getColor());
            float sung = sungChars(currentTime);
            CharSequence chars = currentLayout.getText();
            for (int row = 0; row < currentLayout.getLineCount(); row++) {
                int start = currentLayout.getLineStart(row), end = currentLayout.getLineEnd(row);
                // Rows run in text order, so the first row starting at or after the sung count
                // ends the loop.
                if (sung <= start) {
                    break;
                }
                float right;
                if (sung >= end) {
                    right = currentLayout.getLineRight(row);
                } else {
                    int c = (int) sung;
                    // Inside a row the clip ends inside the character being sung: a count of 7.5
                    // ends half of character 7's width past its left edge.
                    right = currentLayout.getPrimaryHorizontal(c) + (sung - c) * currentTextPaint.measureText(chars, c, c + 1);
                }
                canvas.save();
                // Clipping limits this second draw of the whole layout to the row's sung part.
                canvas.clipRect(currentLayout.getLineLeft(row), currentLayout.getLineTop(row), right, currentLayout.getLineBottom(row));
                currentLayout.draw(canvas);
                canvas.restore();
            }
        }
        canvas.restore();
    }

    /** Characters of the text sung at the given time, with a fraction for the word being sung. */
    private float sungChars(int time) {
        // Walks the words in order, adding the full length of each finished one.
        int offset = 0;
        for (LyricWord w : words) {
            int len = w.word == null ? 0 : w.word.length();
            // A word counts as sung once the time reaches its stop.
            if (time >= w.stop) {
                offset += len;
            } else {
                // Inside a word, its share is its length times the elapsed fraction: a 4-letter
                // word from 1000 to 2000 at time 1500, after 6 earlier characters, gives 6 + 4 *
                // 0.5 = 8.
                if (time > w.start && w.stop > w.start) {
                    return Math.min(layout.getText().length(), offset + len * (float) (time - w.start) / (w.stop - w.start));
                }
                // Before a word starts, or when its stop is not after its start, only the words
                // before it count.
                break;
            }
        }
        // Capped at the text length, since the word lengths can add up to more than the text.
        return Math.min(layout.getText().length(), offset);
    }

    private static float textWidth(Layout l) {
        float w = 0;
        for (int i = 0; i < l.getLineCount(); i++) {
            w = Math.max(w, l.getLineWidth(i));
        }
        return w;
    }
}
