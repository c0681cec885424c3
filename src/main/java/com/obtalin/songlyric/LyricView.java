/*
 * Draws song lyrics as a vertical list in which the line at the current playback time uses a
 * larger highlighted paint, earlier lines a dimmer paint and later lines the normal paint. Lyrics
 * are parsed from a file into sentences, then built into one draw context per line once onMeasure
 * supplies a width. Playback calls updateToTime, which finds the line still playing and animates
 * the scroll so that line sits at the content top. Touch input goes to a LyricScroller, which
 * calls back onScrollDelta and onFling; while the user scrolls, the current line follows the
 * scroll offset, and when a fling settles the chosen line's start time is reported through
 * SeekListener. currentIndex, currentTime and the scroll offset are shared by drawing, scrolling
 * and time updates.
 */
package com.obtalin.songlyric;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import com.obtalin.R;
import com.obtalin.util.DensityUtils;

import java.io.File;
import java.util.List;

public class LyricView extends View implements LyricScroller.FlingListener {
    private static final String TAG = "LyricView";

    public interface SeekListener {
        void onSeekTo(int time);
    }

    /**
     * Set in loadLyric to the reader's start time divided by 1000, minus 3; a start time of 12500
     * gives 12 - 3 = 9.
     */
    private int preludeSeconds = 0; // 前奏时间
    private int lyricOffsetTime = 0;
    private LyricScroller scrollHelper;
    /**
     * Indexed in step with lines, so after loadLyricRange removes entries the lines must be
     * rebuilt by layoutLines before drawing.
     */
    protected List<LyricSentence> lyricSentences = null;

    private SeekListener seekListener;

    /**
     * Index of the highlighted line into both lyricSentences and lines; the scroll handlers clamp
     * it to 0..size-1, while updateToTime and reset set it directly.
     */
    protected int currentIndex;
    /**
     * Null after each parse until layoutLines runs with a known width; onDraw draws nothing while
     * it is null.
     */
    private LyricDrawContext[] lines;

    /**
     * Holds the measured width from onMeasure; layoutLines takes 74% of it as the text width and
     * centres the text within it.
     */
    private int viewHeight;

    private int currentTextSize;

    private int currentTextHeight;

    private int normalTextSize;

    private int normalTextHeight;

    /**
     * Line slots kept above the current line: layoutLines starts content this many line heights
     * down, and drawPastLines draws at most this many earlier lines.
     */
    private int rowSpan = 1;

    /**
     * As an ARGB int, -1 is opaque white.
     */
    private static final int DEFAULT_COLOR = -1;

    private static final int ACTIVE_PAINT_COLOR_ALPHA = 170;

    private static final int CURRENT_PAINT_COLOR_RED = 240;

    private static final int CURRENT_PAINT_COLOR_GREEN = 56;

    private static final int CURRENT_PAINT_COLOR_BLUE = 73;

    protected Paint currentPaint;

    private Paint sungPaint;

    private Paint normalPaint;

    private Paint activePaint;

    /**
     * Cached result of the height calculation in onMeasure, reused while the height spec size
     * equals lastMesuredHeight.
     */
    private int measuredHeight;

    private int lineGap;

    protected int visibleStart;

    /**
     * Unit used to turn a scroll distance into a number of lines; it equals the normal text height
     * plus lineGap.
     */
    private int lineHeight;

    private int contentTop;

    private int smallGap;

    /**
     * Upper limit on how many lines after the current one drawFutureLines draws, set in onMeasure.
     */
    private int visibleLineCount;

    /**
     * Latest playback time, or the start of the line picked by scrolling; zero turns off
     * word-by-word drawing in drawCurrentLine.
     */
    private int currentTime;

    /**
     * Filled by LyricDrawContext.draw for the current line; the scroll handlers use its top and
     * bottom to decide when the scroll has left that line.
     */
    private Rect currentLineBounds = new Rect();

    /**
     * Set by onFling and cleared only by setFlingOver; while set and not dragging, isFlinging
     * reports true and playback updates are ignored.
     */
    private boolean flinging;

    private boolean scrollEnabled;

    private int strokeWidth;

    /**
     * When false, onDraw shows the no-lyric message, touch falls back to the default handling and
     * updateToTime returns at once.
     */
    private boolean isValid;

    private int centerY;

    /**
     * A positive value fixes visibleLineCount and sizes the view for exactly that many rows; zero
     * or less lets the height follow the parent's spec.
     */
    private int fixedRows = -1;

    private Paint noLyricPaint = null;
    /**
     * Height spec size last handled by onMeasure; setRows sets it to -1 so the next measure
     * recalculates.
     */
    private int lastMesuredHeight;

    /**
     * Keeps computeScroll from reporting the same seek on every frame; setFlingOver sets it back
     * to -1 so the next fling reports again.
     */
    private int lastReportedTime = -1;

    private boolean drawByWord = true;

    private boolean drawPastLines = true;

    private LrcEndingListener endingListener;

    /**
     * End time of the last line once the ending callback has fired; while nonzero the callback
     * does not fire again, and moving to an earlier line clears it.
     */
    private int endingTime = 0;

    public interface LrcEndingListener {
        void onLrcEnding();
    }

    public LyricView(Context context) {
        super(context);
        init(context);
    }

    public LyricView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LyricView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * strokeWidth is assigned before the paints because createPaint reads it, and the paints must
     * exist before setLyricColor sets their colours. Each text height is descent minus ascent of
     * the paint's font metrics.
     */
    private void init(Context context) {
        this.setWillNotDraw(false);
        Resources resources = getResources();
        int textSizeCurrent = (int) resources.getDimension(R.dimen.lyric_current_text_size);
        int textSizeNormal = (int) resources.getDimension(R.dimen.lyric_normal_text_size);
        strokeWidth = 2;
        scrollHelper = new LyricScroller(context);
        scrollHelper.setFlingListener(this);
        centerY = DensityUtils.dpToPx(context, 80);

        currentPaint = createPaint(textSizeCurrent);
        sungPaint = createPaint(textSizeCurrent);
        normalPaint = createPaint(textSizeNormal);

        currentTextSize = textSizeCurrent;
        normalTextSize = textSizeNormal;
        FontMetrics fontMetrics = normalPaint.getFontMetrics();
        normalTextHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
        lineGap = DensityUtils.dpToPx(context, 10);
        smallGap = DensityUtils.dpToPx(context, 6);
        // For a 40 px normal text height and a 30 px gap this gives a 70 px line step.
        lineHeight = normalTextHeight + lineGap;

        fontMetrics = currentPaint.getFontMetrics();
        currentTextHeight = (int) (fontMetrics.descent - fontMetrics.ascent);
        setLyricColor(DEFAULT_COLOR);
    }

    public void setLyricColor(int baseColor) {
        setLyricColor(baseColor, true);
    }

    /**
     * The base colour's RGB is kept at reduced alpha for unsung lines and used unchanged as the
     * sung colour; with highlighting on, the current line switches to a fixed red.
     */
    public void setLyricColor(int baseColor, boolean hightlight) {
        int red = Color.red(baseColor);
        int green = Color.green(baseColor);
        int blue = Color.blue(baseColor);
        // about 70% opacity
        int normalColor = Color.argb(179, red, green, blue);
        applyColors(normalColor, baseColor, hightlight);
    }

    /**
     * With highlighting, the current line is opaque (240, 56, 73) and past lines the same red at
     * alpha 170; without it, past lines use the normal colour and the current line the sung
     * colour. activePaint is created on the first call only and reused after that.
     */
    public void applyColors(int textColor, int sungColor, boolean hightlightBefore) {
        normalPaint.setColor(textColor);
        sungPaint.setColor(sungColor);
        if (hightlightBefore) {
            currentPaint.setColor(Color.argb(255, CURRENT_PAINT_COLOR_RED, CURRENT_PAINT_COLOR_GREEN, CURRENT_PAINT_COLOR_BLUE));
            if (activePaint == null) {
                activePaint = createPaint(normalTextSize);
                activePaint.setAntiAlias(true);
            }
            activePaint.setColor(Color.argb(ACTIVE_PAINT_COLOR_ALPHA, CURRENT_PAINT_COLOR_RED, CURRENT_PAINT_COLOR_GREEN, CURRENT_PAINT_COLOR_BLUE));
        } else {
            if (activePaint == null) {
                activePaint = new Paint(normalPaint);
            }
            activePaint.setColor(normalPaint.getColor());
            currentPaint.setColor(sungColor);
        }
    }


    public void setOnSeekToTimeListener(SeekListener l) {
        seekListener = l;
    }

    /**
     * Every paint gets a grey drop shadow of radius 5, offset 1.5 px right and down.
     */
    private Paint createPaint(float textSize) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setStrokeWidth(strokeWidth);
        paint.setShadowLayer(5, 1.5F, 1.5F, Color.parseColor("#515151"));
        return paint;
    }

    public boolean loadLyric(File lrcFile) {
        return loadLyric(lrcFile, false, false);
    }

    /**
     * After parsing, keeps only sentences that overlap the window: one is dropped if it stops at
     * or before westart, or if weend is positive and it starts at or after weend. With 10000 and
     * 20000, a sentence 8000 to 10000 goes, 9000 to 12000 stays, and 20000 to 23000 goes; weend 0
     * keeps everything past westart.
     */
    public boolean loadLyricRange(File lrcFile, int westart, int weend) {
        parseLyric(lrcFile, false, false);
        if (isValid) {
            for (int i = 0; i < lyricSentences.size(); i++) {
                LyricSentence ls = lyricSentences.get(i);
                if (ls.stop <= westart) {
                    // Stepping i back makes the element that shifted into slot i get checked too.
                    lyricSentences.remove(i);
                    i--;
                } else if (ls.start >= weend && weend > 0) {
                    lyricSentences.remove(i);
                    i--;
                }
            }
        }
        // Without a width, layout is left to onMeasure.
        if (viewHeight > 0) {
            layoutLines();
        }
        return isValid;
    }

    /**
     * Lines are built only when sentences exist and a width is known; preludeSeconds is updated
     * even when parsing fails.
     */
    public boolean loadLyric(File lrcFile, boolean isNetwork, boolean isAR) {
        parseLyric(lrcFile, isNetwork, isAR);
        if (lyricSentences != null && lyricSentences.size() > 0) {
            if (viewHeight > 0) {
                layoutLines();
            }
        }
        preludeSeconds = lyricOffsetTime / 1000 - 3;
        return isValid;
    }

    public void setIsValid(boolean isValid) {
        this.isValid = isValid;
    }

    public void setDrawByWord(boolean drawByWord) {
        this.drawByWord = drawByWord;
    }

    /**
     * lines is cleared so that layoutLines allocates an array sized to the new sentence count.
     */
    private void parseLyric(File lrcFile, boolean isNetwork, boolean isAR) {
        LyricReader loader = new LyricReader();
        isValid = loader.formatLyric(lrcFile, isNetwork);
        lyricSentences = loader.getSentences();
        lyricOffsetTime = loader.getStartTime();
        lines = null;
    }

    /**
     * Runs under the view's lock. Each line is placed below the previous one's height plus
     * lineGap, and the text width is 74% of the stored width, centred: a width of 1000 gives
     * maxWidth 740 and left 130.
     */
    private void layoutLines() {
        synchronized (this) {
            if (lyricSentences == null || lyricSentences.size() <= 0) {
                return;
            }
            int lineCount = lyricSentences.size();
            if (lines == null) {
                lines = new LyricDrawContext[lineCount];
            }
            // A TextPaint copy of normalPaint is used, so every line, including the one later
            // drawn larger as current, is laid out at the normal text size.
            TextPaint correctPaint = new TextPaint(normalPaint);

            // With lineHeight 70, rowSpan 1, lineGap 30 and no padding, the first line starts at
            // 100.
            int nextTop = lineHeight * rowSpan + lineGap + getPaddingTop();
            contentTop = nextTop;
            int maxWidth = (int) (viewHeight * 0.74F);
            int left = (viewHeight - maxWidth) / 2;
            for (int i = 0; i < lineCount; i++) {
                LyricSentence ls = lyricSentences.get(i);
                String text = ls.fulltxt;
                LyricDrawContext line = new LyricDrawContext();
                line.layout(text, correctPaint, maxWidth);
                line.top = nextTop;
                line.left = left;
                line.words = ls.words;
                line.text = text;
                lines[i] = line;
                nextTop += line.getHeight() + lineGap;
            }
        }
    }

    public static Rect measureText(String str, Paint paint) {
        return measureText(str, paint, null);
    }

    /**
     * A supplied rect is filled in place instead of allocating; the bounds are relative to the
     * text's baseline origin.
     */
    public static Rect measureText(String str, Paint paint, Rect rect) {
        if (rect == null) {
            rect = new Rect();
        }
        paint.getTextBounds(str, 0, str.length(), rect);
        return rect;
    }

    public int getLyricSize() {
        if (lyricSentences == null) {
            return 0;
        }
        return lyricSentences.size();
    }

    /**
     * Past lines are drawn first, then the current line, then the future lines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (!isValid) {
            drawNoLyric(canvas);
            return;
        }
        if (lyricSentences == null) {
            return;
        }
        if (lines == null) {
            return;
        }
        if (drawPastLines) {
            drawPastLines(canvas);
        }
        drawCurrentLine(canvas);
        drawFutureLines(canvas);
    }

    /**
     * The paint is built once and kept; the text is centred horizontally by its measured bounds
     * width, with its baseline at centerY.
     */
    public void drawNoLyric(Canvas canvas) {
        if (noLyricPaint == null) {
            noLyricPaint = new Paint();
            noLyricPaint.setColor(getResources().getColor(R.color.fontcolor_yellow));
            noLyricPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontsize_m));
            noLyricPaint.setAntiAlias(true);
            noLyricPaint.setTypeface(Typeface.SERIF);
        }
        String text = getResources().getString(R.string.no_lyric);
        Rect rect = measureText(text, noLyricPaint);
        int x = (getWidth() / 2) - rect.width() / 2;
        int y = centerY;
        canvas.drawText(text, x, y, noLyricPaint);
    }

    public void setDrawPastLines(boolean b) {
        drawPastLines = b;
    }

    protected void drawPastLines(Canvas canvas) {
        if (currentIndex <= 0) {
            return;
        }
        int start = currentIndex-rowSpan;
        if ( start < 0) {
            start = 0;
        }

        int width = getWidth();
        for (int i = currentIndex-1; i >=start; i--) {
            drawLine(canvas, 0, i, lines[i], activePaint);
        }
    }

    /**
     * Returns null when there are no sentences or the index is past the end.
     */
    public String getCurrentLine() {
        if (lyricSentences == null || lyricSentences.size() <= 0) {
            return null;
        }
        if (currentIndex >= lyricSentences.size()) {
            return  null;
        }
        LyricSentence sentence = lyricSentences.get(currentIndex);
        return sentence.fulltxt;
    }

    /**
     * If scrolled down, animates back to the top over 600 ms; zeroing time and index makes the
     * next updateToTime search from the first line.
     */
    public void reset() {
        OverScroller flingScroller = scrollHelper.getFlingScroller();
        if (flingScroller != null && getScrollY() > 0) {
            flingScroller.startScroll(getScrollX(), getScrollY(), 0, -getScrollY(), 600);
        }
        currentTime = 0;
        currentIndex = 0;
        visibleStart = 0;
    }

    /**
     * The extra height of the larger current text goes to draw, which also fills
     * currentLineBounds. Word-by-word progress is drawn only when enabled, while the user isn't
     * scrolling, and with a nonzero time.
     */
    protected void drawCurrentLine(Canvas canvas) {
        if (currentIndex >= lyricSentences.size()) {
            return;
        }
        LyricDrawContext line = lines[currentIndex];
        String text = line.text;
        if (text == null || text.length() == 0) {
            return;
        }
        int height = currentTextHeight - normalTextHeight;
        int width = getWidth();
        boolean drawWord = drawByWord && !isFlinging() && currentTime != 0;
        line.draw(canvas, sungPaint, currentPaint, height, currentTime, width, drawWord, currentLineBounds);
    }

    protected void drawFutureLines(Canvas canvas) {
        int lastLine = lyricSentences.size()-currentIndex-1;
        if (lastLine <= 0) {
            return;
        }
        if (visibleLineCount < lastLine) {
            lastLine = visibleLineCount;
        }
        lastLine += currentIndex;
        LyricDrawContext line = lines[currentIndex];
        int dy = (currentTextHeight - normalTextHeight)* line.getRowCount();
        for (int i = currentIndex+1; i <= lastLine; i++) {
            drawLine(canvas, dy, i, lines[i]);
        }
    }

    protected void drawLine(Canvas canvas, int offsetY, int idx, LyricDrawContext line) {
        drawLine(canvas, offsetY, idx, line, normalPaint);
    }

    /**
     * Only the paint's colour reaches drawAt; size and position come from the layout. Lines that
     * DensityUtils.isEmpty reports empty are skipped.
     */
    private void drawLine(Canvas canvas, int offsetY, int idx, LyricDrawContext line, Paint paint) {
        if (!DensityUtils.isEmpty(line.text)) {
            line.drawAt(canvas, offsetY, paint.getColor());
        }
    }

    /**
     * The current line is answered from the bounds of its last draw, other lines from their
     * layout.
     */
    protected int getLineBottom(int idx) {
        return idx == currentIndex ? currentLineBounds.bottom : lines[idx].getBottom();
    }

    protected int getLineTextHeight(int idx) {
        return idx == currentIndex ? currentTextHeight : normalTextHeight;
    }

    protected int getLineWidth(int idx) {
        return idx == currentIndex ? (currentLineBounds.right -currentLineBounds.left) : lines[idx].getWidth();
    }

    /**
     * When scrolling is on and lyrics are valid, every event goes to the scroll helper and is
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollEnabled || !isValid) {
            return super.onTouchEvent(event);
        }
        scrollHelper.onTouch(event);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrollHelper != null) {
            scrollHelper.release();
        }
    }

    public void setScrollEnabled(boolean enabled) {
        scrollEnabled = enabled;
    }


    /**
     * While the helper's scroller is active, its position is applied each frame and, during a
     * fling, the current line follows it. Once the scroller is no longer returned, a fling's
     * chosen time is reported once per distinct value.
     */
    @Override
    public void computeScroll() {
        if (scrollHelper == null) {
            return;
        }
        OverScroller scroller = scrollHelper.getScroller();
        if (scroller != null) {
            int scrollX = getScrollX();
            int scrollY = getScrollY();
            int currX = scroller.getCurrX();
            int currY = scroller.getCurrY();
            if (scrollX != currX || scrollY != currY) {
                scrollTo(currX, currY);
                if (flinging) {
                    // The band between minY and maxY is the current line's span moved up one line
                    // height. With lineHeight 70 and bounds 300 to 370, the band is 230 to 300,
                    // and currY 450 moves (450 - 230) / 70 = 3 lines ahead.
                    int minY = currentLineBounds.top - lineHeight;
                    int maxY = currentLineBounds.bottom - lineHeight;
                    int lineofs = 0;
                    if (currY > maxY) {
                        lineofs = (currY-minY)/lineHeight;
                    }else if (currY < minY) {
                        lineofs = (currY-maxY)/lineHeight;
                    }
                    currentIndex += lineofs;
                    int lineCount = lyricSentences.size();
                    if (currentIndex >= lineCount) {
                        currentIndex = lineCount - 1;
                    } else if (currentIndex < 0) {
                        currentIndex = 0;
                    }
                    // The time jumps to the chosen line's start so drawing and the later seek
                    // report use it.
                    currentTime = lyricSentences.get(currentIndex).start;
                }
            }
            invalidate();
            return;
        }
        if (flinging && seekListener != null) {
            if (lastReportedTime != currentTime) {
                lastReportedTime = currentTime;
                seekListener.onSeekTo(currentTime);
            }
        }
    }

    /**
     * updateToTime and drawCurrentLine use this to hold back playback movement and word progress
     * while the user controls the scroll.
     */
    public boolean isFlinging() {
        // Reports true whenever there is no fling scroller or the helper is dragging. Otherwise it
        // returns the flinging flag.
        return scrollHelper.getFlingScroller() != null && scrollHelper.getState() != LyricScroller.STATE_DRAGGING ? flinging : true;
    }

    /**
     * The stored time is applied again after the flag clears, so the view scrolls to the line that
     * holds it.
     */
    public void setFlingOver() {
        flinging = false;
        lastReportedTime = -1;
        updateToTime(currentTime);
    }

    /**
     * Ignored while invalid, while the user scrolls, before layout, or when past lines are hidden
     * and the time goes back. A line change animates the scroll over 600 ms so the new line sits
     * at the content top.
     */
    public void updateToTime(int time) {
        if (isValid == false) {
            return;
        }
        OverScroller scroller = scrollHelper.getFlingScroller();
        if (isFlinging() || lines == null || (!drawPastLines && time < currentTime )) {
            return;
        }
        int startFrom = currentTime > time ? 0 : currentIndex;
        int index = findLineIndex(time, startFrom);
        currentTime = time;
        if ( index != currentIndex && index >= 0) {
            int distance = getLineScrollY(index)-getScrollY();
            scroller.startScroll(getScrollX(), getScrollY(), 0, distance , 600);
            currentIndex = index;
            if (currentIndex < lyricSentences.size()-1) {
                endingTime = 0;
            }
            onLineChanged();
            invalidate();
        } else {
            invalidate();
            if (endingListener != null && endingTime == 0 && lyricSentences != null && currentIndex > 0) {
                int lastIndex = lyricSentences.size()-1;
                if (currentIndex == lastIndex) {
                    LyricSentence lastLine = lyricSentences.get(lastIndex);
                    if (lastLine != null) {
                        int endTime = 0;
                        if (lastLine.words != null && lastLine.words.size()>0) {
                            LyricWord w = lastLine.words.get(lastLine.words.size()-1);
                            endTime = w != null ? w.stop : 0;
                        } else {
                            endTime = lastLine.stop;
                        }
                        if (endTime > 0 && currentTime > endTime) {
                            endingTime = endTime;
                            endingListener.onLrcEnding();
                        } else {
                            endingTime = 0;
                        }

                    }
                }
            }
        }
    }

    /**
     * Called after each line change caused by updateToTime; empty here for subclasses to override.
     */
    protected void onLineChanged() {}

    public void setLrcEndingListener(LrcEndingListener endingListener) {
        this.endingListener = endingListener;
    }

    public int getLineScrollY(int idx) {
        LyricDrawContext line = lines[idx];
        return line.getTop()-contentTop;
    }

    /**
     * Returns the first line from startIndex whose stop is after time, the last line when none is,
     * and -1 when there are no sentences. Stops 5000, 9000 and 14000 with time 9000 give index 2,
     * because a stop equal to the time counts as finished.
     */
    private int findLineIndex(int time, int startIndex) {
        if (lyricSentences == null || lyricSentences.isEmpty()) {
            return -1;
        }
        int lineCount = lyricSentences.size();
        int i = startIndex;
        for(; i < lineCount;i++) {
            LyricSentence sentence = lyricSentences.get(i);
            if (sentence.stop > time) {
                return i;
            }
        }
        return i >= lineCount ? (i - 1) : 0;
    }

    /**
     * 前奏时间
     */
    public int getPreludeSeconds() {
        return preludeSeconds;
    }

    /**
     * A negative rowSpan becomes 1; a change forces the next onMeasure to recalculate and rebuilds
     * the lines at once.
     */
    public void setRows(int rowSpan, int fixedRows) {
        int oldRowSpan = this.rowSpan;
        this.rowSpan = rowSpan >= 0 ? rowSpan : 1;
        this.fixedRows = fixedRows;
        if (oldRowSpan != rowSpan) {
            lastMesuredHeight = -1;
            layoutLines();
        }
    }

    /**
     * The new offset is clamped between 0 and the last line's bottom minus one line height, then
     * the current line follows it in whole lines as in computeScroll.
     */
    @Override
    public void onScrollDelta(int dx, int dy) {

        if (lines == null || lines.length == 0) {
            return;
        }
        int scrollX = getScrollX() + dx;
        int scrollY = getScrollY();
        int newScrollY = scrollY + dy;
        LyricDrawContext last = lines[lines.length - 1];
        int maxY = last.getTop() + last.getHeight() - lineHeight;
        if (newScrollY > 0) {
            if (newScrollY > maxY) {
                newScrollY = maxY;
            }
        } else {
            newScrollY = 0;
        }

        int minY = currentLineBounds.top - lineHeight;
        int maxY2 = currentLineBounds.bottom - lineHeight;
        int lineofs = 0;
        if (newScrollY > maxY2) {
            lineofs = (newScrollY-minY)/lineHeight;
        }else if (newScrollY < minY) {
            lineofs = (newScrollY  -maxY2)/lineHeight;
        }
        currentIndex += lineofs;
        int lineCount2 = lyricSentences.size();
        if (currentIndex >= lineCount2) {
            currentIndex = lineCount2 - 1;
        } else if (currentIndex < 0) {
            currentIndex = 0;
        }
        currentTime = lyricSentences.get(currentIndex).start;
        scrollTo(scrollX , newScrollY);
    }

    /**
     * The velocity is divided by 6 and negated before flinging within the same range as dragging.
     * With zero velocity the current time is reported right away. Both paths set the flag, which
     * only setFlingOver clears.
     */
    @Override
    public void onFling(OverScroller scroller, int vx, int vy) {
        if (lines != null && lines.length != 0 && vy != 0) {
            LyricDrawContext last = lines[lines.length - 1];
            int maxScrollY = last.getTop() + last.getHeight() - lineHeight;
            scroller.fling(getScrollX(), getScrollY(), 0, -vy / 6, 0, 0, 0, maxScrollY, 0, 0);
            flinging = true;
            invalidate();
            return;
        }
        if (vy == 0 ) {
            flinging = true;
            if (seekListener != null) {
                seekListener.onSeekTo(currentTime);
            }
        }
    }

    /**
     * With height 800, current text height 60, normal 40, lineGap 30 and rowSpan 1, remain is 800
     * - 160 = 640, visibleLineCount is ceil(640 / 70) + 2 = 12, and the height is 11 * 70 + 20 =
     * 790.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if ( fixedRows <= 0){
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);
            if (heightSize != lastMesuredHeight) {
                lastMesuredHeight = heightSize;
                int viewTextHeight = currentTextHeight + lineGap;
                int remain = heightSize - (viewTextHeight + rowSpan * lineHeight);
                visibleLineCount = (int) Math.ceil( (float)remain / lineHeight)+2 ;
                int lineCount = visibleLineCount + rowSpan- 2;
                measuredHeight = lineCount * lineHeight + currentTextHeight - normalTextHeight;
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        }else {
            visibleLineCount = fixedRows;
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentTextHeight + lineGap + (visibleLineCount + rowSpan) * lineHeight + getPaddingBottom() + getPaddingTop(), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The lines are rebuilt whenever the measured width changes.
        if (viewHeight != widthSize) {
            viewHeight = widthSize;
            layoutLines();
        }
    }
}
