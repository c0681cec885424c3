/*
 * Draws karaoke-style lyrics as a column of text: the current line is coloured as it is sung, a
 * few lines sit above it, and more lines below it fade out. When a line finishes, it shrinks and
 * fades as it moves up. init(File) parses the lyrics with LyricReader and caches each line's
 * bounds, start() resets playback state, and updateLrc(ms) stores the time and invalidates. onDraw
 * then picks the line by time and calls drawLrc for a steady frame or scrollLrc for an animation
 * frame. The paints, fontRect and the scroll counter are shared mutable state, so drawing code
 * temporarily resizes or recolours a paint and must restore it. initPaintArray must run before
 * init, and the constructors do this.
 */
package com.obtalin.songlyric;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import com.obtalin.R;
import com.obtalin.util.Util;
import com.utils.LogUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class LyricMultlineView extends View {
    public static final String TAG = "LyricMultlineView";

    /**
     * In dp; initPaintArray converts it with dp2px and overwrites the 20 px default of mLineSpace.
     */
    private static final int DEF_LINE_SPACE = 10;
    private static final int VIEW_PADDING_TOP = 80;      //歌词初始化的paddingTop
    private static final int UP_LINES_COUNT = 1;         //当前行上面的歌词总行数
    private static final int DOWN_LINES_COUNT = 9;       //当前行下面的歌词总行数
    /**
     * Pixels the finished line rises per frame, and the divisor that sets the frame count in
     * scrollLrc.
     */
    private static final int SCROLL_RANGE = 10;
    /**
     * A dp nudge that lifts the scrolling line and the lines above the current one.
     */
    private static final int UP_ERROR_OFFSET = 3;

    //歌词集合
    protected List<LyricSentence> lsSentences = null;
    //当前行索引
    protected int mLineIndex = -1;
    //歌词是否有效
    public boolean isValid = false;
    //0当前行第一个字距离左边距离
    protected int xpos = 0;
    //上一次绘制的行
    protected int mLastLine = -1;
    //2上次滚动offset，如滚动时，offset=0
    private int mLastOffset = 0;

    /**
     * Bounds of each sentence's full text measured with the sung paint at full size, filled by
     * init; identical texts share one entry.
     */
    private HashMap<String, Rect> mCaches;
    private Paint mNoDataPaint = null;

    //当前行
    private int mCurrentLineIndex = 0;

    /**
     * Set only in onSizeChanged; used for horizontal centring and for the bottom cut-off of the
     * lines below.
     */
    private int width;
    private int height;

    //主唱字体的大小
    private int mCurrentFontSize = 60;
    //副歌词的字体大小
    private int mCommonFontSize = 40;

    /**
     *行间距
     */
    private int mLineSpace = 20;//px

    /**
     * 倒计时秒数
     */
    private int preludeSeconds = 0;

    /**
     * A colour of -1 unpacks to white, giving white paints at alpha 255, 179 and 51.
     */
    public LyricMultlineView(Context context) {
        super(context);
        initPaintArray(context, -1);
    }

    public LyricMultlineView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaintArray(context, -1);
    }

    /**
     * The incoming alpha is dropped; only r, g and b are kept and re-used at three fixed alphas
     * for the current, next and further lines.
     */
    public void initPaintArray(Context context, int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        initPaintArray(context, Color.argb(255, r, g, b), Color.argb(179, r, g, b), Color.argb(51, r, g, b));
    }

    /**
     * Reads enabledShadow, mShowBorder, mBorderColor and mBorderWidth, so their setters take
     * effect only when this is called again; it also recreates mCaches, so init must follow any
     * re-call.
     */
    public void initPaintArray(Context context, int curColor, int downColor1, int downColor) {
        mCaches = new HashMap<String, Rect>();
        fontRect = new Rect();
        if (mPaintArray == null) {
            mPaintArray = new SparseArray<Paint>();
        }
        mPaintArray.clear();
        mLineSpace = dp2px(DEF_LINE_SPACE);

        mCurrentFontSize = (int) getResources().getDimension(R.dimen.fontsize_xl);
        mCommonFontSize = (int) getResources().getDimension(R.dimen.fontsize_l);

        currentUnSingedPaint = new Paint();
        currentUnSingedPaint.setAntiAlias(true);
        currentUnSingedPaint.setTextSize(mCurrentFontSize);
        currentUnSingedPaint.setColor(curColor);
        currentUnSingedPaint.setTypeface(Typeface.SERIF);
        currentUnSingedPaint.setFakeBoldText(true);

        // The sung colour is fixed here and does not follow curColor; tempOffset derives the
        // scroll fade from it at the end of this method.
        currentSingedPaint = new Paint();
        currentSingedPaint.setAntiAlias(true);
        currentSingedPaint.setTextSize(mCurrentFontSize);
        currentSingedPaint.setColor(Color.argb(255, 240, 56, 73));
        currentSingedPaint.setTypeface(Typeface.SERIF);
        currentSingedPaint.setFakeBoldText(true);

        Paint mUnSingedPaint = new Paint();
        mUnSingedPaint.setAntiAlias(true);
        mUnSingedPaint.setTextSize(mCommonFontSize);
        mUnSingedPaint.setColor(curColor);
        mUnSingedPaint.setTypeface(Typeface.SERIF);

        Paint mDownPaint1 = new Paint();
        mDownPaint1.setAntiAlias(true);
        mDownPaint1.setTextSize(mCommonFontSize);
        mDownPaint1.setColor(downColor1);
        mDownPaint1.setTypeface(Typeface.SERIF);

        Paint mDownPaint = new Paint();
        mDownPaint.setAntiAlias(true);
        mDownPaint.setTextSize(mCommonFontSize);
        mDownPaint.setColor(downColor);
        mDownPaint.setTypeface(Typeface.SERIF);

        if (enabledShadow) {
            setShadow(currentUnSingedPaint);
            setShadow(currentSingedPaint);
            setShadow(mUnSingedPaint);
            setShadow(mDownPaint1);
            setShadow(mDownPaint);
        }

        // Keys are distances from the current line: 1 is the nearest line, and keys 4 to 10 come
        // from the loop below.
        mPaintArray.append(1, mUnSingedPaint);
        mPaintArray.append(2, mDownPaint1);
        mPaintArray.append(3, mDownPaint);

        // These extra paints are created after the shadow step, so they never get a shadow.
        for (int i = 4; i <= 10; i++) {
            Paint mTempPaint = new Paint();
            mTempPaint.setAntiAlias(true);
            mTempPaint.setTextSize(mCommonFontSize);
            mTempPaint.setColor(downColor);
            mTempPaint.setTypeface(Typeface.SERIF);
            mPaintArray.append(i, mTempPaint);
        }

        // Border paints exist only when borders were enabled at this call; every use of them is
        // guarded by mShowBorder.
        if (mShowBorder) {
            currentUnSignedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            currentUnSignedBorderPaint.setTextSize(mCurrentFontSize);
            currentUnSignedBorderPaint.setStyle(Paint.Style.STROKE);
            currentUnSignedBorderPaint.setStrokeWidth(mBorderWidth);
            currentUnSignedBorderPaint.setColor(mBorderColor);
            currentUnSignedBorderPaint.setTypeface(Typeface.SERIF);

            currentSingedBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            currentSingedBorderPaint.setTextSize(mCurrentFontSize);
            currentSingedBorderPaint.setColor(mBorderColor);
            currentSingedBorderPaint.setStyle(Paint.Style.STROKE);
            currentSingedBorderPaint.setStrokeWidth(mBorderWidth);
            currentSingedBorderPaint.setFakeBoldText(true);
            currentSingedBorderPaint.setTypeface(Typeface.SERIF);

            mDefaultBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mDefaultBorderPaint.setStyle(Paint.Style.STROKE);
            mDefaultBorderPaint.setTextSize(mCommonFontSize);
            mDefaultBorderPaint.setColor(mBorderColor);
            mDefaultBorderPaint.setStrokeWidth(mBorderWidth);
            mDefaultBorderPaint.setTypeface(Typeface.SERIF);

        }

        tempOffset = tempOffset(currentSingedPaint.getColor());
    }

    /**
     * Requires initPaintArray to have run, because it measures with currentSingedPaint and fills
     * mCaches.
     */
    public void init(File lyricFile) {
        LyricReader mLyricReader = new LyricReader();
        isValid = mLyricReader.formatLyric(lyricFile);
        lsSentences = mLyricReader.getSentences();
        mStartSingTime = mLyricReader.getStartTime();
        // When singing starts within 4 s, the four count-in dots are fitted into the prelude: a
        // 2000 ms start gives 500 ms per dot. Otherwise pointTime is 1000 ms per dot.
        if (mStartSingTime < 4000) {
            pointTime = mStartSingTime / 4;
        } else {
            pointTime = 1000;
        }
        // Seconds before singing minus five, for example 12000 ms gives 7; a start under 5 s gives
        // a negative value.
        preludeSeconds = mStartSingTime / 1000 - 5;
        // A start time of 0 makes pointTime 0, and onDraw's window 0 < timespan < 0 never holds,
        // so drawStartPoint is not reached with a zero divisor.
        if (lsSentences != null && lsSentences.size() > 0) {
            final int len = lsSentences.size();
            for (int i = 0; i < len; i++) {
                LyricSentence sentence = lsSentences.get(i);
                Rect rect = getAdaptTextFontSize(sentence.fulltxt, (int) currentSingedPaint.getTextSize(), currentSingedPaint);
                mCaches.put(sentence.fulltxt, rect);
            }
        }
    }

    public void setPaddingTopDip(int paddingTopDip) {
        this.mPaddingTop = dp2px(paddingTopDip);
    }

    /**
     * Resets the time, scroll and clip state, and clears each sentence's scrolled flag so that
     * finished lines animate again on replay.
     */
    public void start() {
        mCurrentLineIndex = 0;
        mCurrentTime = 0;
        scrollCurrentLineTime = 0;
        xpos = 0;
        isScroll = false;
        mScrollPosition = 1;
        mLineIndex = -1;
        mLastLine = -1;
        mLastOffset = 0;
        restoreSentencesState();
    }

    public void stop() {

    }

    public void restoreSentencesState() {
        if (lsSentences != null) {
            int sn_size = lsSentences.size();
            for (int i = 0; i < sn_size; i++) {
                LyricSentence sentence = lsSentences.get(i);
                sentence.isScroll = false;
            }
        }
    }

    /**
     * Milliseconds each count-in dot stands for; init sets it from the start time.
     */
    private int pointTime = 1000;

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    private void drawStartPoint(Canvas canvas, int cur_time) {
        try {
            BitmapDrawable draw = (BitmapDrawable) getResources().getDrawable(R.drawable.ic_launcher);
            final Bitmap bmp = draw.getBitmap();
            if (bmp != null && bmp.getWidth() != 0 && bmp.getHeight() != 0) {
                int left = xpos;
                int count = (mStartSingTime - cur_time) / pointTime;
                for (int i = 0; i < count + 1; i++) {
                    int startX = (int) (bmp.getWidth() * i * 1.5);
                    canvas.drawBitmap(bmp, left + startX, mPaddingTop - bmp.getHeight() * 3 - 15, null);
                }
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 绘制当前行上面的行歌词内容。
     */
    private void drawUpLyricLines(Canvas canvas, int lineIndex, float drawTop, int drawLinesCount) {
        // Walks upward from the line just above the current one to at most drawLinesCount lines
        // back, stopping at index 0. Each returned y becomes the reference for the next line, so
        // the lines stack upward.
        for (int i = lineIndex - 1; i >= 0 && (i >= (lineIndex - drawLinesCount)); i--) {
            drawTop = drawUpOneLine(canvas, lineIndex, drawTop, i);
        }
    }

    /**
     * Places the line one space plus one text height above drawTop and centres it. For example,
     * drawTop 200, space 20 and size 40 give y 140. A line above the top edge is skipped, but its
     * y is still returned so the stacking stays consistent.
     */
    protected float drawUpOneLine(Canvas canvas, int lineIndex, float drawTop, int i) {
        LyricSentence sn = lsSentences.get(i);
        String txt = sn.fulltxt;
        Paint mPaint = mPaintArray.get(lineIndex - i);
        Rect fontRect = getAdaptTextFontSize(txt, (int) mPaint.getTextSize(), mPaint);
        float yPos = drawTop - (mLineSpace + mPaint.getTextSize());
        if ((yPos) >= 0) {
            if(mShowBorder) {
                canvas.drawText(txt, (width - fontRect.right) / 2, yPos, mDefaultBorderPaint);
            }
            canvas.drawText(txt, (width - fontRect.right) / 2, yPos, mPaint);
        }
        return yPos;
    }

    /**
     * 绘制当前行下面的行歌词内容。
     */
    private void drawDownLyricLines(Canvas canvas, int lineIndex, float drawTop, boolean isScrollLine, int drawLinesCount,
                                    float txtSize) {
        // Draws at most drawLinesCount lines after lineIndex; each call returns the baseline that
        // the next line builds on.
        int sn_size = lsSentences.size();
        for (int i = lineIndex + 1; i < sn_size && i <= (lineIndex + drawLinesCount); i++) {
            drawTop = downDownOneLine(canvas, lineIndex, drawTop, isScrollLine, txtSize, i);
        }

    }

    /**
     * In scroll mode the line at offset 1 is the upcoming current line. It is drawn through
     * drawLrcLine with the unsung paint set to txtSize, so it grows while the old line shrinks.
     * Lines further down use the paint one key nearer, the one they will have once the scroll
     * ends.
     */
    private float downDownOneLine(Canvas canvas, int lineIndex, float drawTop, boolean isScrollLine, float txtSize, int i) {
        LyricSentence sn = lsSentences.get(i);
        String txt = sn.fulltxt;
        int lineOffset = i - lineIndex;
        if (isScrollLine && lineOffset == 1) {
            // getAdaptTextFontSize measures with the paint's current text size; the size argument
            // has no effect on the result.
            Rect fontRect = getAdaptTextFontSize(txt, mCommonFontSize, currentSingedPaint);
            currentUnSingedPaint.setTextSize(txtSize);
            if(mShowBorder) {
                currentUnSignedBorderPaint.setTextSize(txtSize);
            }
            drawTop = drawTop + mLineSpace;
            xpos = (width - fontRect.right) / 2;
            drawLrcLine(canvas, lsSentences.get(i), scrollCurrentLineTime, fontRect, (int) drawTop);
        } else {
            Paint mPaint = mPaintArray.get(lineOffset);
            int fontSize = mCommonFontSize;
            if (isScrollLine) {
                mPaint = mPaintArray.get(lineOffset - 1);
            }
            Rect fontRect = getAdaptTextFontSize(txt, fontSize, mPaint);
            // Spacing example, normal mode, current line at y 300, common size 40, space 20:
            // drawing starts at 340, offset 1 is at 360, and offset 2 is at 360 + 20 + 40 = 420.
            if (isScrollLine && lineOffset == 2) {
                drawTop = drawTop + mLineSpace + mCommonFontSize;
            } else {
                drawTop = drawTop + mLineSpace + (lineOffset == 1 ? 0 : 1) * mPaint.getTextSize();
            }
            float xPos = (width - fontRect.right) / 2;
            // A line is drawn only if its full text height fits above the bottom edge; drawTop
            // still advances so that later lines keep their positions.
            if (drawTop + mPaint.getTextSize() <= height) {
                onDrawDownLine(canvas, (int)drawTop, i, xPos, mPaint);
            }
        }
        return drawTop;
    }


    /**
     * A hook for subclasses; by default it draws the sentence's plain text at x num and baseline
     * drawTop with the given paint.
     */
    protected void onDrawDownLine(Canvas canvas, int drawTop, int lineIndex, float num, Paint mPaint) {
        LyricSentence sn_down = lsSentences.get(lineIndex);
        canvas.drawText(sn_down.fulltxt, num, (float) drawTop, mPaint);
    }

    /**
     * 绘制当前行已经唱过歌词的字。
     *
     * @param canvas 画布。
     * @param txt    要绘制的内容。
     * @param left   第一个字的起始X坐标。
     * @param ypos   当前行Y坐标。
     * @param xoffset   要绘制的文本的宽度。
     */
    private void drawHasSingedWords(Canvas canvas, String txt, int left, int ypos, int xoffset) {
        // While the scroll animation runs, no sung layer is drawn, so the upcoming line shows only
        // unsung text.
        if(!isScroll()) {
            if(mShowBorder) {
                canvas.drawText(txt, left, ypos, currentSingedBorderPaint);
            }
            // The whole line is drawn in the sung colour; drawUnSingedWords then covers it from
            // the sung edge to the right, which produces the visible progress.
            canvas.drawText(txt, left, ypos, currentSingedPaint);
        }
    }

    private void drawUnSingedWords(Canvas canvas, String txt, int left, int ypos, Rect rect) {
        // On a new line, or during a scroll, the clip offset goes back to 0, so the line starts
        // fully unsung; this also replaces the offset drawLrcLine set on the same frame.
        if (mLastLine != mCurrentLineIndex || isScroll()) {
            mLastLine = mCurrentLineIndex;
            mLastOffset = 0;
        }
        canvas.save();
        // Only x from left + mLastOffset onward is painted, leaving the sung layer visible to its
        // left; save and restore keep the clip from affecting later drawing.
        canvas.clipRect(mLastOffset + left, 0, getWidth(), getHeight());
        if(mShowBorder) {
            canvas.drawText(txt, left, ypos, currentUnSignedBorderPaint);
        }
        canvas.drawText(txt, left, ypos, currentUnSingedPaint);
        canvas.restore();
    }

    //当前行歌词
    private void drawLrc(Canvas canvas, LyricSentence sentence) {
        // Draws one steady frame: the current line at mPaddingTop, then the lines above it
        // starting UP_ERROR_OFFSET dp higher, then the lines below from one common font height
        // down.
        if (sentence == null) return;
        Rect fontRect = mCaches.get(sentence.fulltxt);
        // The cached bounds are copied into the scratch rect because drawLrcLine overwrites it
        // with getTextBounds; passing the cache entry would change it.
        copyRect(this.fontRect, fontRect, 1.0f);
        // A preceding scroll frame may have resized the unsung paint, so it is reset to the
        // current size first.
        currentUnSingedPaint.setTextSize(currentSingedPaint.getTextSize());
        xpos = (width - this.fontRect.right) / 2;
        float yPos = mPaddingTop;
        drawLrcLine(canvas, sentence, mCurrentTime, this.fontRect, (int) yPos);

        float upDrawTop = yPos - dp2px(UP_ERROR_OFFSET);
        //绘制当前行的上几行歌词内容。
        drawUpLyricLines(canvas, mLineIndex, upDrawTop, upLinesCount);

        float downDrawTop = yPos + mCommonFontSize;
        //绘制当前行的下几行歌词内容。
        drawDownLyricLines(canvas, mLineIndex, downDrawTop, false, downLinesCount, mCurrentFontSize);
    }

    protected void drawLrcLine(Canvas canvas, LyricSentence sentence, int currentTime, Rect fontRect, int mPaddingTop) {
        String txt = sentence.fulltxt;
        // Blank text, or a sentence with no words, draws nothing.
        if (txt != null && !"".equals(txt.trim())) {
            List<LyricWord> wdList = sentence.words;
            if (sentence.words.size() > 0) {
                // While any word is unfinished, the sung edge is computed below; otherwise the
                // else branch draws the line fully sung.
                if (currentTime < wdList.get(wdList.size() - 1).stop) {

                    int lastSeg = 0;
                    int foundNum = 0;
                    // foundNum is the first word not yet finished; the check above guarantees that
                    // one exists.
                    for (int k = 0; k < wdList.size(); k++) {
                        if (currentTime < wdList.get(k).stop) {
                            foundNum = k;
                            break;
                        }
                    }

                    // number of characters already sung, clamped to the text length
                    int singedLen = foundNum;
                    if (foundNum > 0) {
                        // Converts a word count to a character count: each non-empty word adds its
                        // length in place of 1. For example, words "ab", "cd" and "e" with
                        // foundNum 2 give 2 - 2 + 4 = 4 characters.
                        int charCount = foundNum;
                        if (!StringUtil.isEmpty(txt)) {
                            int sumLenth = 0;
                            for (int j = 0; j < foundNum; j++) {
                                String prefixStr = wdList.get(j).word;
                                if (!StringUtil.isEmpty(prefixStr)) {
                                    sumLenth += prefixStr.length();
                                    charCount--;
                                }
                            }
                            charCount += sumLenth;
                        }

                        if (charCount < 0) {
                            singedLen = 0;
                        } else if (charCount > txt.length()) {
                            singedLen = txt.length();
                        } else {
                            singedLen = charCount;
                        }

                        currentSingedPaint.getTextBounds(txt, 0, singedLen, fontRect);
                        lastSeg = fontRect.width();
                    }

                    // Character length of the word being sung, except the last word, which counts
                    // as 1.
                    int len0 = 1;
                    if ((foundNum + 1) < wdList.size()) {
                        len0 = wdList.get(foundNum).word.length();
                    }
                    if (txt.length() > len0) {
                        if (singedLen + len0 >= txt.length()) {
                            currentSingedPaint.getTextBounds(txt, singedLen, txt.length(), fontRect);
                        } else {
                            currentSingedPaint.getTextBounds(txt, singedLen, singedLen + len0, fontRect);
                        }
                    } else {
                        currentSingedPaint.getTextBounds(txt, singedLen, singedLen, fontRect);
                    }

                    // Pixel position of the sung edge within the word: lastSeg plus the elapsed
                    // fraction of the word. For example, lastSeg 120, segWidth 60 and a word from
                    // 500 to 1000 ms at 750 ms give 150.
                    int segWidth = fontRect.width();
                    int segTime = (wdList.get(foundNum).stop - wdList.get(foundNum).start);
                    int crtTime = currentTime - wdList.get(foundNum).start;
                    float segSize = crtTime / (segTime * 1.0f);
                    int x_offset = (int) (lastSeg + segWidth * segSize);
                    drawHasSingedWords(canvas, txt, xpos, mPaddingTop, x_offset);

                    // The unsung layer uses its own bounds at the unsung paint's current size,
                    // which in scroll mode is the growing txtSize.
                    final Rect rect = getAdaptTextFontSize(txt, mCommonFontSize, currentUnSingedPaint);
                    // The clip offset follows the whole sentence's time span: start 1000, stop
                    // 3000, time 2000 and width 400 give 200 px.
                    if (currentTime >= sentence.start && currentTime <= sentence.stop) {
                        float total = (sentence.stop - sentence.start) * 1.0f;
                        float singed = currentTime - sentence.start;
                        float ratio = singed / total;
                        mLastOffset = (int) (ratio * rect.width());
                    }
                    drawUnSingedWords(canvas, txt, (width - rect.right) / 2, mPaddingTop, rect);
                } else {
                    currentSingedPaint.getTextBounds(txt, 0, txt.length(), fontRect);
                    int width = fontRect.width();
                    drawHasSingedWords(canvas, txt, xpos, mPaddingTop, width);
                }
            }
        }
    }

    /**
     * Returns a new rect with the bounds of the full text, measured at the paint's current text
     * size.
     */
    private Rect getAdaptTextFontSize(String text, int size, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);

        return rect;
    }

    /**
     * 根据指定的 ms 获取对应的 LyricSentence 所在的索引。
     *
     * @param ms 指定的 毫秒
     *
     * @return <li> 如果参数无效，则返回-1。<li><li> 否则返回对应的索引。</li>
     */
    private int getLineIndexByTime(final int ms) {
        // Scans from the end and returns the last sentence starting strictly before ms. For
        // example, starts 0, 3000 and 6000 give 1 for 4500 ms and 0 for exactly 3000. Before the
        // first start it returns 0, so the first line shows during the prelude.
        if (lsSentences == null || lsSentences.isEmpty()) {
            return -1;
        }
        for(int i = lsSentences.size() - 1; i >= 0; --i) {
            if (lsSentences.get(i).start < ms) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Each call draws one animation frame: the finished line rises SCROLL_RANGE px per frame from
     * mPaddingTop, shrinks from the current size to the common size, and fades toward white. Once
     * the sentence is flagged as scrolled, it is drawn at rest one line above, at the common size
     * in white.
     */
    private void scrollLrc(Canvas canvas, LyricSentence sentence, final int index) {
        String txt = sentence.fulltxt;
        int yPos = mPaddingTop - mCommonFontSize - mLineSpace;
        if (!sentence.isScroll) {
            isScroll = true;
            yPos = mPaddingTop;
            yPos -= mScrollPosition * SCROLL_RANGE;
            mScrollPosition++;
        }
        float currsize = currentSingedPaint.getTextSize();
        int afont = currentSingedPaint.getColor();

        // Integer division, then + 1. For example, common size 40 and space 20 give 60 / 10 + 1 =
        // 7 frames; sc_rate uses the counter after this frame's increment.
        float total = (mCommonFontSize + mLineSpace) / SCROLL_RANGE + 1;
        float sc_rate = mScrollPosition / total; //此处必须是浮点数
        // Size span to shrink through. For example, 60 - 40 = 20, so a rate of 0.5 gives text size
        // 50.
        float crtSize = currsize - mCommonFontSize;

        float size_offset = 0;

        if (sentence.isScroll) {
            currentSingedPaint.setTextSize((float) mCommonFontSize);
            if(mShowBorder) {
                currentSingedBorderPaint.setTextSize((float) mCommonFontSize);
            }
            currentSingedPaint.setColor(-1);
            size_offset = mCurrentFontSize;
        } else {
            currentSingedPaint.setTextSize((int) (currsize - crtSize * sc_rate));
            if(mShowBorder) {
                currentSingedBorderPaint.setTextSize((int) (currsize - crtSize * sc_rate));
            }
            currentSingedPaint.setColor(changeColorToWhite(sc_rate));
            // The upcoming line grows by the same amount that this line shrinks, reaching the full
            // current size at rest.
            size_offset = mCommonFontSize + crtSize * sc_rate;
        }

        // Fraction of the full size lost. Scaling the cached bounds by 1 - paintScale, for example
        // 50 / 60, keeps the centring right at the reduced size.
        float paintScale = (mCurrentFontSize - currentSingedPaint.getTextSize()) / (mCurrentFontSize * 1.0f);
        Rect rect = mCaches.get(sentence.fulltxt);
        copyRect(this.fontRect, rect, 1.0f - paintScale);
        xpos = (width - fontRect.right) / 2;
        if(mShowBorder) {
            canvas.drawText(txt, xpos, yPos - dp2px(UP_ERROR_OFFSET), currentSingedBorderPaint);
            // Sizes and colour are restored because these paints are shared with drawLrcLine and
            // the steady-frame path.
            currentUnSignedBorderPaint.setTextSize(currsize);
            currentSingedBorderPaint.setTextSize(currsize);
        }
        canvas.drawText(txt, xpos, yPos - dp2px(UP_ERROR_OFFSET), currentSingedPaint);
        currentSingedPaint.setTextSize(currsize);
        currentSingedPaint.setColor(afont);

        //绘制当前行的上几行歌词内容。
        drawUpLyricLines(canvas, index, yPos - dp2px(UP_ERROR_OFFSET), upLinesCount - 1);

        //绘制当前行的下几行歌词内容。
        drawDownLyricLines(canvas, index, yPos + mCommonFontSize, true, downLinesCount + 1, size_offset);

        // downDownOneLine resized the unsung paint for the growing line; the size is put back
        // here.
        currentUnSingedPaint.setTextSize(currsize);

        // After the last frame the sentence is marked as scrolled and the counter and flag are
        // reset, which lets onDraw move on to drawLrc.
        if ((int) total == mScrollPosition) {
            sentence.isScroll = true;
            mScrollPosition = 1;
            isScroll = false;
        }
    }

    public boolean isScroll() {
        return isScroll;
    }

    public void drawNoLyricTips(Canvas canvas) {
        // The paint is created on first use and reused afterwards.
        if (mNoDataPaint == null) {
            mNoDataPaint = new Paint();
            mNoDataPaint.setColor(getResources().getColor(R.color.fontcolor_yellow));
            mNoDataPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontsize_m));
            mNoDataPaint.setAntiAlias(true);
            mNoDataPaint.setTypeface(Typeface.SERIF);
        }
        String tips = getResources().getString(R.string.no_lyric);
        Rect r = getAdaptTextFontSize(tips, (int) mNoDataPaint.getTextSize(), mNoDataPaint);
        canvas.drawText(tips, getWidth() / 2 - r.width() / 2, mPaddingTop, mNoDataPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Invalid lyrics show only the tip; nothing else is drawn.
        if (!isValid) {
            drawNoLyricTips(canvas);
            return;
        }
        // Keeps the -1 sentinel from reaching the drawing code if this runs before onSizeChanged.
        if (mPaddingTop < 0) {
            mPaddingTop = dp2px(VIEW_PADDING_TOP);
        }
        // During a scroll animation the line bookkeeping is frozen so the animation can finish on
        // the same line.
        if (!isScroll) {
            /**
             * 绘制4个标点，歌词正式开始后，不再绘制标点。
             */
            final int timespan = mStartSingTime - mCurrentTime;
            // The dots show only in the last four pointTime periods before singing starts, so at
            // most four are drawn.
            if (timespan > 0 && timespan < 4 * pointTime) {
                drawStartPoint(canvas, mCurrentTime);
            }
            int ml_index = getLineIndexByTime(mCurrentTime);
            // lineChange fires whenever the time-derived line differs, including the first frame
            // after start, when mLineIndex is -1.
            if (mLineIndex != ml_index) {
                mLineIndex = ml_index;
                lineChange();
            }
            if (lsSentences != null && mLineIndex >= 0 && mLineIndex < lsSentences.size()) {
                List<LyricWord> lsWords = lsSentences.get(mLineIndex).words;
                // Requires every sentence to have at least one word; an empty word list throws
                // here.
                int tstop = lsWords.get(lsWords.size() - 1).stop;
                // mCurrentLineIndex moves forward by at most one per frame, so after a seek it
                // catches up over several frames; drawUnSingedWords compares it to mLastLine.
                if ((mLineIndex > mCurrentLineIndex) || ((mLineIndex == mCurrentLineIndex) && (mCurrentTime > tstop))) {
                    mCurrentLineIndex++;
                }
            }
        }
        if (mLineIndex >= 0) {
            LyricSentence sentence = null;
            if (lsSentences != null && mLineIndex >= 0 && mLineIndex < lsSentences.size()) {
                sentence = lsSentences.get(mLineIndex);

                List<LyricWord> wdList = sentence.words;
                // Once the current line's last word has ended, every frame animates it up until
                // its scroll completes.
                if (wdList.size() > 0 && wdList.get(wdList.size() - 1).stop <= mCurrentTime) {
                    scrollLrc(canvas, sentence, mLineIndex);
                    return;
                }
            }
            if (mLineIndex == 0 && sentence != null) {
                drawLrc(canvas, sentence);
            } else if (mLineIndex >= 1) {
                LyricSentence pre_sentence = lsSentences.get(mLineIndex - 1);
                if (!pre_sentence.isScroll) {
                    scrollLrc(canvas, pre_sentence, mLineIndex - 1);
                } else {
                    drawLrc(canvas, sentence);
                }
            }
        }
    }

    /**
     * An empty hook for subclasses, called from onDraw when the displayed line index changes.
     */
    protected void lineChange() {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Applies the default top offset only if setPaddingTopDip has not replaced the -1
        // sentinel.
        if (mPaddingTop < 0) {
            mPaddingTop = dp2px(VIEW_PADDING_TOP);
        }
    }

    /**
     * 更新歌词
     *
     * @param currentTime 当前时间，单位毫秒
     */
    public void updateLrc(int currentTime) {
        // A backward time is logged but still applied.
        if (currentTime < mCurrentTime) {
            LogUtils.e(TAG, "ms = " + currentTime + " < mCurrentTime = " + mCurrentTime);
        }
        // Time 0 clears the unsung clip state so that the first line starts unsung.
        if (currentTime == 0) {
            mLastLine = -1;
            mLastOffset = 0;
        }
        mCurrentTime = currentTime;
        getLineIndexByTime(mCurrentTime);
        invalidate();
    }

    public int getPreludeSeconds() {
        return preludeSeconds;
    }

    public int dp2px(int dp) {
        return Util.dip2px(getContext(), dp);
    }

    private int upLinesCount = UP_LINES_COUNT;
    private int downLinesCount = DOWN_LINES_COUNT;

    /**
     * A negative count restores the default; 0 is accepted and hides those lines.
     */
    public void resetLineCount(int u, int d) {
        upLinesCount = u < 0 ? UP_LINES_COUNT : u;
        downLinesCount = d < 0 ? DOWN_LINES_COUNT : d;
    }

    private int[] tempOffset;

    /**
     * Linear fade from the sung colour to white. With off = 255 - c, a rate of 0 gives c and a
     * rate of 1 gives 255; for example red 240 at rate 0.5 gives 247. The alpha is kept from the
     * sung colour.
     */
    private int changeColorToWhite(float sc_rate) {
        int r = (int) (255 - tempOffset[1] + tempOffset[1] * sc_rate);
        int g = (int) (255 - tempOffset[2] + tempOffset[2] * sc_rate);
        int b = (int) (255 - tempOffset[3] + tempOffset[3] * sc_rate);
        return Color.argb(tempOffset[0], r, g, b);
    }

    private int[] colorToArgb(int color) {
        ColorDrawable drawable = new ColorDrawable(color);
        int[] rgb = new int[]{drawable.getAlpha(), Color.red(color), Color.green(color), Color.blue(color)};
        return rgb;
    }



    /**
     * [0]alpha
     * [1] red offset
     * [2] green offset
     * [3] blue offset
     * */
    private int[] tempOffset(int currentSingedColor) {
        // Distance of each channel from 255, which changeColorToWhite scales by the scroll rate.
        int[] offset = new int[4];
        int[] temp = colorToArgb(currentSingedColor);
        offset[0] = temp[0]; //alpha
        offset[1] = 255 - temp[1]; //red
        offset[2] = 255 - temp[2]; //green
        offset[3] = 255 - temp[3]; //blue
        return offset;
    }

    /**
     * Frame counter of the running scroll animation; 1 means not started, and scrollLrc resets it
     * after the last frame.
     */
    private int mScrollPosition = 1;

    public void setStrokeColor(int mBorderColor) {
        this.mBorderColor = mBorderColor;
    }

    public void setStrokeWidth(int mBorderWidth) {
        this.mBorderWidth = mBorderWidth;
    }

    public void setShowBorder(boolean mShowBorder) {
        this.mShowBorder = mShowBorder;
    }

    /**
     * The shadow uses radius 2, offset (1, 1) and the border colour; it is applied only in
     * initPaintArray.
     */
    private void setShadow(Paint paint) {
       paint.setStrokeWidth(mBorderWidth);
        paint.setShadowLayer(2, 1, 1, mBorderColor);
    }

    private Paint mDefaultBorderPaint;
    private int mBorderColor = Color.BLACK;
    private int mBorderWidth = 2;
    private boolean mShowBorder = false;
    private Paint currentUnSignedBorderPaint;
    private Paint currentSingedBorderPaint;


    /**
     * 启用文字阴影
     */
    public void setShadowEnabled(boolean enabledShadow) {
        this.enabledShadow = enabledShadow;
    }

    private boolean enabledShadow = false;

    /**
     * Each edge is scaled and truncated toward zero.
     */
    private void copyRect(Rect dest, Rect source, float scale) {
        dest.left = (int) (source.left * scale);
        dest.top = (int)(source.top * scale);
        dest.right = (int)(source.right * scale);
        dest.bottom = (int)(source.bottom * scale);
    }


    //开始演唱时间，单位毫秒
    private int mStartSingTime = 0;

    /**
     * A scratch rect shared by drawLrc, scrollLrc and drawLrcLine; getTextBounds overwrites it
     * during drawing.
     */
    private Rect fontRect;
    //当前歌词时间

    private int mCurrentTime = 0;
    //滚动歌词时，当前时间
    private int scrollCurrentLineTime = 0;

    //是否正在滚动
    private boolean isScroll = false;

    /**
     * Paints for the lines around the current one, keyed by distance from it; initPaintArray fills
     * keys 1 to 10.
     */
    private SparseArray<Paint> mPaintArray = new SparseArray<Paint>();

    protected Paint currentSingedPaint;
    private Paint currentUnSingedPaint;

    /**
     * -1 marks it unset; onSizeChanged or onDraw then substitutes VIEW_PADDING_TOP dp.
     */
    private int mPaddingTop = -1;
}
