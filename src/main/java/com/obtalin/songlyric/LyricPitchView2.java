/*
 * Draws a scrolling karaoke pitch chart: lyric note bars loaded from a pitch file are laid out on
 * a time axis and shifted left past a fixed cursor as setCurrentTime advances the playback time.
 * Microphone frequencies arrive through onChanged, are mapped to a note index within a row of
 * twelve, and become recorded notes via setTargetPitch and updateRecordingLine. Each draw pass
 * first runs updateCurrentIndex, which closes the recorded note against the lyric note it was sung
 * over, credits overlap to that note's sentence, and commits a sentence's score when play moves
 * into another sentence. loadLyric must run before anything is drawn, and layout depends on the
 * measured height, so onMeasure lays the bars out again.
 */
package com.obtalin.songlyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.obtalin.R;
import com.obtalin.template.OnChangedListener;
import com.obtalin.util.DensityUtils;
import com.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * 绘制歌词音调
 */
public class LyricPitchView2 extends View implements OnChangedListener<Integer, Integer> {
    /**
     * Logging tag used when the height is measured and when play passes the last note.
     */
    public static final String tag = "LyricPitchView2";

    /**
     * Fixed x of the cursor; bars are laid out at their start time plus this offset, so a bar
     * meets the cursor when the scroll offset for the current time equals the offset for its
     * start.
     */
    private final int cursorX = DensityUtils.dp2px(getContext(), 104.0F);

    /**
     * Inclusive range of pitch indexes that start a recorded note; findNoteIndex returns 0 to 11
     * or -1, so the default range accepts every index except -1.
     */
    public int minPitch = 0;
    public int maxPitch = 11;

    /**
     * Highest row used by any lyric note; loadLyric only raises it from 20, so layoutLines always
     * divides the height into at least 22 row slots.
     */
    private int maxLineIndex = 20;

    private int totalDuration = 0;

    private int pendingIndex;

    private Paint noPitchPaint = null;

    /* 歌词列表 */
    private List<WaveWord> lyricLines = null;

	/* 实时录音产生的列表 */
    private List<WaveWord> recordedLines = null;

    /**********************************************
     * 画笔
     ************************************************/
    /* 未唱部分音高条画笔 */
    private Paint unsungPaint = null;
    /* 已唱部分音高条画笔 */
    private Paint singedPaint = null;
    private Paint cursorPaint = null;

	/* 音高行高度 */
    private int lineHeight = 10;

    private int currentLineIndex = 0;

    /**
     * Volatile, so a time stored by setCurrentTime on any thread is seen by the next draw pass.
     */
    private volatile int currentTimeMs = 0;
	/* 正在录制的音符 */
    private WaveWord pendingLine = null;

    /**
     * Running total of committed sentence scores; a backward seekTo rebuilds it with computeScore.
     */
    private int recordScore = 0;
	/* 精灵的目标行 */
    private int spriteTargetRow = -1;

	/* 当前声调 */
    private int currentPitch = -1;

    private int lastValidRow = 0;

    /* view 高度 */
    private int viewHeight;
    /* view 宽度 */
    private int viewWidth;
	/* 精灵图片的 x 坐标 */
    private int spriteX;

    /* 打分提示 */
    private Bitmap checkPointBitmap = null;
	/* 精灵当前所在行，逐帧向目标行移动 */
    private int spriteRow = 7;
    private int pitchOffset = 0;

	/* 是否已加载音高数据 */
    private boolean hasLyrics;
    /**
     * Screen density that dpToPx uses to turn the scroll time into pixels.
     */
    private float density;
    /**
     * onMeasure ignores any measured height above half of this.
     */
    private int screenHeight;
    /* 无音高时精灵的 y 坐标 */
    private int offscreenY;

    /**
     * lineRect, lineRectOther and overlapRect are scratch rectangles reused by drawRecords so that
     * no Rect is allocated per frame.
     */
    private Rect lineRect;
    private Rect lineRectOther;
    private Rect overlapRect;
	/* 音高条尾部留出的间隙 */
    private int lineGap;
    private Paint overlayPaint;
    private Paint textPaint;
	/* 当前音符的音高文本 */
    private String currentNoteName;
    /* 音符所属句子的打分 */
    private HashMap<WaveWord, SentenceScore> lineSentenceMap;
    /* 当前句 */
    private SentenceScore currentSentence;
    /* 加分提示文本 */
    private String scoreDeltaText;
    /**
     * popupFrames counts draws since the score popup appeared, popupStartY is where its text comes
     * to rest, and popupStartTime is when it first rested, or -1 while it is still sliding.
     */
    private int popupFrames;
    private int popupStartY;
    private long popupStartTime = -1;

    /* 各音符的频率表 */
    public static float[] NOTE_FREQUENCIES = new float[]{
            16.35f, 17.32f, 18.35f, 19.45f, 20.6f, 21.83f, 23.12f, 24.5f, 25.96f, 27.5f, 29.14f, 30.87f,
            32.7f, 34.65f, 36.71f, 38.89f, 41.2f, 43.65f, 46.25f, 49.0f, 51.91f, 55f, 58.27f, 61.74f,
            65.38f, 69.2413f, 73.3612f, 77.7262f, 82.3509f, 87.2508f, 92.4422f, 97.9425f, 103.77f, 109.944f, 116.486f, 123.417f,
            130.76f, 138.541f, 146.784f, 155.517f, 164.771f, 174.575f, 184.962f, 195.967f, 207.627f, 219.981f, 233.07f, 246.937f,
            261.63f, 277.81f, 293.66f, 311.13f, 329.63f, 349.23f, 369.99f, 392f, 415.3f, 440f, 466.16f, 493.88f,
            523.31f, 554.447f, 587.437f, 622.389f, 659.421f, 698.657f, 740.227f, 784.27f, 830.934f, 880.375f, 932.757f, 988.256f,
            1047.1f, 1109.4f, 1175.41f, 1245.35f, 1319.45f, 1397.95f, 1481.13f, 1569.26f, 1662.63f, 1761.56f, 1866.37f, 1977.42f,
            2095.1f, 2219.76f, 2351.83f, 2491.77f, 2640.03f, 2797.11f, 2963.54f, 3139.87f, 3326.69f, 3524.63f, 3734.34f, 3956.54f,
            4186.01f, 4434.92f, 4698.64f, 4978.03f
    };

    public static int stableFrameThreshold = 5;

    /**
     * Sets up paints and the sprite bitmap; sizes that depend on the view height are set later, in
     * onMeasure.
     */
    public LyricPitchView2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 初始化paint
        unsungPaint = new Paint();
        unsungPaint.setColor(getResources().getColor(R.color.song_pitch_unsing));

        singedPaint = new Paint();
        singedPaint.setColor(getResources().getColor(R.color.song_pitch_singed));

        textPaint = new Paint();
        textPaint.setColor(getResources().getColor(R.color.defined_blue));
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimension(R.dimen.large_font));

        lineRect = new Rect();
        lineRectOther = new Rect();
        overlapRect = new Rect();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        this.density = dm.density;
        this.screenHeight = dm.heightPixels;

        overlayPaint = new Paint();
        //半透明灰
        overlayPaint.setColor(0x3A808080);
        cursorPaint = new Paint();
        cursorPaint.setColor(getResources().getColor(R.color.red));

        // Decoded once; its width places the sprite and its height is used by layoutLines and
        // drawSprite, so both rely on this having run first.
        checkPointBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.singroom_sound_check_point);
        // Centres the bitmap on the 2 px cursor bar drawn from cursorX - 2 to cursorX; e.g. with
        // cursorX 312 and a 30 px bitmap, 312 - 15 - 1 = 296.
        spriteX = cursorX - checkPointBitmap.getWidth() / 2 - 1;
        // Trimmed from the right end of every lyric bar so that adjacent notes stay visually
        // apart.
        lineGap = DensityUtils.dp2px(context, 1);
        lineSentenceMap = new HashMap<WaveWord, SentenceScore>();
    }

    /**
     * 加载歌词
     *
     * @param lyricsPath
     */
    public void loadLyric(String lyricsPath, List<LyricSentence> list, boolean compress) {
        // On any early return hasLyrics stays false, so onDraw only shows the no-pitch text.
        hasLyrics = false;
        currentLineIndex = 0;

        // A fresh list per load drops notes recorded for an earlier song; the synchronized wrapper
        // locks each single add, get or clear.
        recordedLines = Collections.synchronizedList(new ArrayList<WaveWord>());
        if (null == lyricsPath || 0 == lyricsPath.length()) {
            return;
        }
        if (compress) {
            lyricLines = LyricReader.LoadPitchCompressed(new File(lyricsPath));
        } else {
            lyricLines = LyricReader.LoadPitch(new File(lyricsPath), 0);
        }

        // An empty or unreadable pitch file leaves the view in the no-lyrics state.
        if (lyricLines == null || lyricLines.size() == 0) {
            return;
        }

        this.hasLyrics = true;

        if (lyricLines == null || lyricLines.size() <= 0) {
            return;
        }

        // The placeholder note goes at time 0 and index 0 so that the lead-in before the first
        // real note has an index of its own; nextStartTime links it to the first note.
        WaveWord firstLine = lyricLines.get(0);
        /*
         * 在最前面插入一个准备音符
         */
        WaveWord ready = new WaveWord(0, 0, 1, 0);
        ready.nextStartTime = firstLine.startTime;
        lyricLines.add(0, ready);

        totalDuration = 0;
        pendingIndex = 0;
        int lineCount = lyricLines.size();

        // Notes and sentences are walked together in time order: sentenceIndex only moves forward,
        // and each note is tied to the first sentence from there whose stop is after the note's
        // start.
        LyricSentence sentence;
        int sentenceIndex = 0;
        int sentenceEndTime = Integer.MAX_VALUE;
        SentenceScore sentenceScore = new SentenceScore();
        WaveWord lyricNote;
        for (int i = 0; i < lineCount; i++) {
            lyricNote = lyricLines.get(i);
            totalDuration += (lyricNote.lastTime - lyricNote.startTime);
            if (maxLineIndex < lyricNote.position) {
                maxLineIndex = lyricNote.position;
            }
            if (list != null) {
                int sentenceSize = list.size();
                // The loop's update step builds a fresh SentenceScore and resets sentenceEndTime
                // only when moving on, while break keeps the same sentence for the next note; e.g.
                // with sentences 0-5000 and 5000-9000 ms, a note at 4800 joins the first and a
                // note at 5200 advances to the second.
                for (; sentenceIndex < sentenceSize; ++sentenceIndex, sentenceScore = new SentenceScore(), sentenceEndTime = Integer.MAX_VALUE) {
                    sentence = list.get(sentenceIndex);
                    sentenceScore.index = sentenceIndex;
                    sentenceScore.duration = sentence.stop - sentence.start;
                    if (lyricNote.startTime < sentence.stop) {
                        lineSentenceMap.put(lyricNote, sentenceScore);
                        sentenceScore.addNoteScore(lyricNote, 0);
                        // sentenceEndTime holds the end of the previous note in the same sentence;
                        // a level -1 note starting after it is pulled back to close the gap, e.g.
                        // previous end 3000 and start 3200 gives start 3000.
                        if (lyricNote.startTime > sentenceEndTime) {
                            if (lyricNote.level == -1) {
                                lyricNote.startTime = sentenceEndTime;
                            }
                        }
                        sentenceEndTime = lyricNote.lastTime;
                        break;
                    }
                }
            }
        }
        // Before the first measure the measured height may be 0, giving zero-height rows;
        // onMeasure calls layoutLines again once the height is known.
        layoutLines();
    }

    private void layoutLines() {
        if (lyricLines == null || lyricLines.size() == 0) {
            return;
        }
        // One row slot per position plus two spare slots; e.g. a 220 px view with maxLineIndex 20
        // gives 220 / 22 = 10 px rows.
        lineHeight = getMeasuredHeight() / (maxLineIndex + 2);
        int lineCount = lyricLines.size();
        for (int i = 0; i < lineCount; i++) {
            layoutLine(lyricLines.get(i));
        }
        // Centres the sprite bitmap on the bottom edge of the chart, used when there is no target
        // row; e.g. rows of 10 px, maxLineIndex 20 and a 30 px bitmap give 220 - 15 = 205.
        offscreenY = ((maxLineIndex + 1) + 1) * lineHeight - checkPointBitmap.getHeight() / 2;
    }

    /**
     * 计算歌词音高矩形的大小
     *
     * @param lyricNote
     */
    public void layoutLine(WaveWord lyricNote) {
        // Positions are absolute along the song's time axis; draw methods subtract the scroll
        // offset. E.g. start 2000 ms becomes 200 dp, which is 400 px at density 2, plus cursorX.
        int duration = lyricNote.lastTime - lyricNote.startTime;
        int left = DensityUtils.dp2px(getContext(), toDisplayUnits(lyricNote.startTime)) + this.cursorX;
        /* tops 是反的 */
        int top = (maxLineIndex - lyricNote.position + 1) * lineHeight;
        int width = DensityUtils.dp2px(getContext(), toDisplayUnits(duration));
        // The rectangle is reused when present, since the pending recorded note is laid out again
        // every frame.
        if (lyricNote.drawRect == null) {
            lyricNote.drawRect = new Rect(left, top, left + width, top + lineHeight);
        } else {
            lyricNote.drawRect.set(left, top, left + width, top + lineHeight);
        }
    }

    public int dpToPx(float dp) {
        // Adds 0.5 so the cast rounds to the nearest pixel.
        return (int) (dp * this.density + 0.5f);
    }

    public int toDisplayUnits(int ms) {
        // Integer division maps 10 ms to one dp; e.g. 1234 ms becomes 123.
        return ms / 10;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //避免初始化没有歌词时，没完没了的回调该方法
        if (!hasLyrics) {
            drawNoPitch(canvas);
            return;
        }
        // Runs before drawing so the note index, committed scores and popup text already reflect
        // currentTimeMs; the popup is drawn last so it sits above the bars, cursor and sprite.
        updateCurrentIndex();
        int scrollTo = dpToPx(toDisplayUnits(currentTimeMs));
        drawLyricLines(canvas, scrollTo);
        drawRecords(canvas, scrollTo);
        drawCursor(canvas);
        drawSprite(canvas);
        WaveWord recordNote = getLine(currentLineIndex);
        if (recordNote != null) {
            currentNoteName = String.valueOf(recordNote.level);
        }
        drawPopup(canvas);
    }

    private void drawPopup(Canvas canvas) {
        if (scoreDeltaText == null) {
            return;
        }
        // Text is centred on the cursor; for frames 0 to 2 it slides up from the view's bottom,
        // e.g. height 200 and rest y 74 give y 200, 158, 116, then it rests at popupStartY from
        // frame 3.
        float textWidth = textPaint.measureText(scoreDeltaText);
        float centerX = cursorX - textWidth / 2;
        // While sliding popupStartTime is -1, so the elapsed time is huge and only the frame count
        // keeps the text shown; once it rests, it is hidden only after both six frames and 300 ms
        // from the first resting frame.
        if (popupFrames < 6 || (System.currentTimeMillis() - popupStartTime) < 300) {
            if (popupFrames < 3) {
                popupStartTime = -1;
                canvas.drawText(
                        scoreDeltaText,
                        centerX,
                        popupStartY + (viewHeight - popupStartY) * (3 - popupFrames) / 3,
                        textPaint);
            } else {
                canvas.drawText(
                        scoreDeltaText,
                        centerX,
                        popupStartY,
                        textPaint);
                if (popupStartTime <= 0) {
                    popupStartTime = System.currentTimeMillis();
                }
            }
        } else {
            scoreDeltaText = null;
            popupFrames = 0;
        }
        popupFrames++;
    }

    /**
     * 设置音高条颜色
     */
    public void setPitchColor(int paint1, int paint2) {
        unsungPaint.setColor(paint1);
        singedPaint.setColor(paint2);
    }

    public int updateCurrentIndex() {
        if (this.lyricLines == null || this.lyricLines.size() == 0) {
            return 0;
        }
        // 查询当前时戳的歌词row 索引
        int index = findLineIndex(currentTimeMs);
        if (currentLineIndex != index && index >= 0) {
            // Must run before currentLineIndex changes, so the recorded note being closed is
            // aligned and scored against the lyric note it was sung over.
            onIndexChanged(currentLineIndex, index);
            SentenceScore sentenceScore = lineSentenceMap.get(lyricLines.get(index));
            if (null != currentSentence) {
                // Moving to a note of another sentence, or to a note with no sentence, commits the
                // previous sentence, adds its score and queues the "+score" popup; moving from no
                // sentence to one commits nothing.
                if (currentSentence != sentenceScore) {
                    currentSentence.commit();
                    recordScore += currentSentence.score;
                    scoreDeltaText = new StringBuffer().append('+').append(currentSentence.score).toString();
                }
            }
            currentSentence = sentenceScore;
            currentLineIndex = index;
        }
        int lineSize = lyricLines.size();
        WaveWord lastLine = lyricLines.get(lineSize - 1);
        // Play has passed the last note, so the sentence still open is committed; clearing it
        // makes later frames add nothing more.
        if (currentTimeMs >= lastLine.lastTime) {
            if (null != currentSentence) {
                Logger.logf(tag, "mCurrentMs: :::: %d", currentTimeMs);
                currentSentence.commit();
                recordScore += currentSentence.score;
                currentSentence = null;
            }
        }
        return currentLineIndex;
    }

    private void onIndexChanged(int oldIndex, int newIndex) {
        updateRecordingLine(true);
    }

    /**
     * 结束正在录制的音符，并按当前声调开始新的录制音符
     *
     * @param preserveLock 为 true 时沿用上一个录制音符的音高和行
     */
    private synchronized void updateRecordingLine(boolean preserveLock) {
        /*不发音，不打分*/
        if (hasLyrics == false) {
            return;
        }

        // Closes the pending note at the current time, lays it out and aligns it with the current
        // lyric note before it is released.
        WaveWord lastLine = pendingLine;
        if (lastLine != null) {
            pendingLine.lastTime = currentTimeMs;
            layoutLine(lastLine);
            adjustRecordingLine();
        }
        pendingLine = null;
        // With the pitch outside the accepted range no new note is started and the target row
        // stays -1, which sends the sprite to offscreenY.
        spriteTargetRow = -1;
        int recordPitch = currentPitch;
        if (isPitchInRange(recordPitch)) {
            int time = currentTimeMs;
            // On a lyric index change the new note keeps the previous level and row, so each
            // recorded note stays tied to a single lyric note through wordIndex.
            if (preserveLock && lastLine != null) {
                pendingLine = new WaveWord(time, time + 0,
                        lastLine.level, lastLine.position);
                spriteTargetRow = lastLine.position;
            } else {
                WaveWord lyricLine = getLine(currentLineIndex);
                if (lyricLine != null) {
                    // The lyric row shifted by the gap between sung and expected pitch; e.g.
                    // position 12, level 5 and sung pitch 7 give row 14, two rows higher. With no
                    // lyric note the row stays -1.
                    spriteTargetRow = lyricLine.position - lyricLine.level + recordPitch;
                }
                if (isValidRow(spriteTargetRow)) {
                    lastValidRow = spriteTargetRow;
                }
                // The row may fall outside 1 to maxLineIndex; only lastValidRow is limited to
                // valid rows.
                pendingLine = new WaveWord(time, time + 0, recordPitch, spriteTargetRow);
            }
			/*记下当前歌词索引，绘制时据此判断音符是否与歌词重叠*/
            pendingLine.wordIndex = currentLineIndex;
            // Starts with zero length; drawRecords stretches its bar to the cursor on each frame
            // until it is closed.
            recordedLines.add(pendingLine);
        }
    }

    public boolean isPitchInRange(int yinnum) {
        return yinnum >= minPitch && yinnum <= maxPitch;
    }

    public boolean isValidRow(int row) {
        return row >= 1 && row <= maxLineIndex;
    }

    /**
     * 把录制音符与当前歌词音符对齐，并给所在句子加分
     */
    private void adjustRecordingLine() {
        WaveWord sampleNote = getLine(currentLineIndex);
        WaveWord pendingNote = pendingLine;
        if (sampleNote == null || pendingNote == null) {
            return;
        }
        // Only a recorded note at the lyric note's level is credited; a1 is the earlier start, a0
        // the later start and d the earlier end, so the overlap runs from a0 to d.
        if (pendingNote.level != sampleNote.level) {
            return;
        }

        int a1 = Math.min(pendingNote.startTime, sampleNote.startTime);
        int a0 = Math.max(pendingNote.startTime, sampleNote.startTime);
        int d = Math.min(pendingNote.lastTime, sampleNote.lastTime);

	    /*最多调整为歌词音符时长的三分之一*/
        int ad = (sampleNote.lastTime - sampleNote.startTime) / 3;
        int bd = d - a1;
        SentenceScore sentenceScore;

        // No overlap means no credit; a zero-length lyric note always returns here, so the
        // division below never sees a zero length.
        if (d <= a0) {
            return;
        }
        // When both notes start at 0 the credit is 0; otherwise it is the smaller of a third of
        // the lyric length and d - a1.
        if (a0 > 0) {
            ad = Math.min(ad, bd);
        } else {
            ad = 0;
        }

        // E.g. lyric 1000-1600 and recorded 1100-1700: a1 1000, a0 1100, d 1600, credit min(200,
        // 600) = 200, so the recorded note now starts at 1400 and the sentence gets 200 * 100 /
        // 600 = 33 points, the most one note can earn.
        pendingNote.startTime = d - ad;
        sentenceScore = lineSentenceMap.get(sampleNote);
        if (sentenceScore != null) {
            sentenceScore.addNoteScore(sampleNote, ad * 100 / (sampleNote.lastTime - sampleNote.startTime));
        }
        pendingNote.level = sampleNote.level;

    }

    public WaveWord getLine(int index) {
        // Null while no lyrics are loaded or for an index outside the list.
        return hasLyrics && index >= 0 && index < lyricLines.size() ? lyricLines.get(index) : null;
    }

    public void seekTo(int positionMs) {
        if (lyricLines == null) {
            return;
        }
        int index = currentLineIndex;
        // Moving back, every note from the current one down to the first that starts at or before
        // the target has its sentence reverted, since those sentences will be sung again; the
        // score is then rebuilt from sentences before that note. currentTimeMs is not changed here
        // and comes from setCurrentTime.
        if (positionMs < currentTimeMs) {
            while (index >= 0) {
                WaveWord line = lyricLines.get(index);
                SentenceScore sentenceScore = lineSentenceMap.get(line);
                if (positionMs >= line.startTime) {
                    if (null != sentenceScore) {
                        sentenceScore.revert();
                    }
                    recordScore = computeScore(index);
                    break;
                } else {
                    if (null != sentenceScore) {
                        sentenceScore.revert();
                    }
                    --index;
                }
            }
        } else {
            int lineCount = lyricLines.size();
            while (index < lineCount) {
                WaveWord line = lyricLines.get(index);
                if (positionMs > line.lastTime) {
                    ++index;
                } else {
                    break;
                }
            }
        }
        // Recorded notes are dropped so that none is drawn or scored across the jump.
        recordedLines.clear();
        pendingLine = null;
    }

    private int computeScore(int index) {
        SentenceScore oldSentence = null;
        int score = 0;
        // Notes of one sentence are consecutive, as loadLyric assigns them in order, so comparing
        // with the previous sentence adds each sentence's score once.
        for (int i = 0; i < index; ++i) {
            WaveWord line = lyricLines.get(i);
            SentenceScore newSentence = lineSentenceMap.get(line);
            if (newSentence != null && newSentence != oldSentence) {
                score += newSentence.score;
                oldSentence = newSentence;
            }
        }
        return score;
    }

    /**
     * 从当前索引向前或向后查找包含该时间的歌词索引
     */
    public int findLineIndex(final int seekMs) {
        if (hasLyrics != true || lyricLines == null) {
            return -1;
        }
        int lineCount = lyricLines.size();
        if (lineCount == 0 || currentLineIndex < 0) {
            return -1;
        }
        // Scans forward or backward from the current note, depending on which side of its start
        // the time lies, for a note with start < time <= end; running off either end gives -1.
        // E.g. current note starts at 5000 and time 4000, so the scan walks down.
        final WaveWord lastline = lyricLines.get(currentLineIndex);
        int index = currentLineIndex;
        for (int path = seekMs >= lastline.startTime ? 1 : -1; index < lineCount && index >= 0; index += path) {
            WaveWord line = lyricLines.get(index);
            if (seekMs > line.startTime && seekMs <= line.lastTime) {
                break;
            }
        }
        if (index >= lineCount) {
            return -1;
        }
        return index;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = View.MeasureSpec.getSize(widthMeasureSpec);
        int h = View.MeasureSpec.getSize(heightMeasureSpec);
        // An unchanged height or one over half the screen is ignored; otherwise the rest y of the
        // popup and the row layout are recomputed, since lineHeight depends on the height.
        if (h == viewHeight || h > screenHeight / 2) {
            return;
        }
        Logger.log(tag, "onMeasure, w:" + w + ",h:" + h);
        viewHeight = h;
        popupStartY = (int) (viewHeight * 0.37f);
        viewWidth = w;
        layoutLines();
    }

    /**
     * 画实时选定的定点
     *
     * @param canvas
     */
    public void drawCursor(Canvas canvas) {
        // A 2 px bar ending at cursorX, inset 1 px at top and bottom.
        canvas.drawRect(cursorX - 2, 1, cursorX, viewHeight - 1, cursorPaint);
    }

    /**
     * @param offset 播放进度对应的横向偏移
     */
    public void drawLyricLines(Canvas canvas, int offset) {
        int count = lyricLines.size();
        // The start index may be -1, which the i < 0 check skips; drawing ends at the list's end
        // or at the first bar after the current note that is off screen, as later bars start
        // further right.
        for (int i = findFirstVisibleIndex(offset); ; ++i) {
            if (i >= count) {
                return;
            }
            if (i < 0) {
                continue;
            }
            WaveWord line = lyricLines.get(i);
            if (line.drawRect == null) {
                continue;
            }
            Rect r = line.drawRect;
            int l = r.left - offset;
            int r1 = r.right - offset;
            r1 -= lineGap;
            boolean isVisible = isVisibleRange(l, r1);
            if (isVisible) {
                canvas.drawRect(l, r.top, r1, r.bottom, unsungPaint);
            }
            if (i > currentLineIndex) {
                if (isVisible == false) {
                    /*因为超出可见区*/
                    break;
                }
            }
        }
    }

    public boolean isVisibleRange(int l, int r) {
        // A bar is visible when any part of it lies between 0 and the view width.
        return l < viewWidth && r > 0;
    }

    /**
     * 向前找到第一个左边已移出可见区的歌词索引，找不到时返回 -1
     */
    private int findFirstVisibleIndex(int offset) {
        // Returns the latest earlier note whose left edge has scrolled past 0, since its right
        // part may still be on screen.
        for (int i = currentLineIndex - 1; i >= 0; --i) {
            WaveWord line = lyricLines.get(i);
            if (line != null && line.drawRect != null) {
                int l = line.drawRect.left - offset;
                if (l < 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    public void drawRecords(Canvas canvas, int offset) {
        if (recordedLines == null || recordedLines.size() == 0) {
            return;
        }
        Rect recordRect = lineRect;
        int size = recordedLines.size();
        int lastIndex = size - 1;
        // Walks newest first and stops at the first bar whose right end is left of the view, as
        // older notes lie further left; only the part overlapping its lyric note is drawn.
        for (int i = lastIndex; i >= 0; --i) {
            WaveWord 之 = recordedLines.get(i);
            boolean needLayout = 之.drawRect == null;
            if (之 != pendingLine && needLayout == false) {
                copyRect(recordRect, 之.drawRect);
                recordRect.left -= offset;
                recordRect.right -= offset;
            } else {
                // The note being sung is laid out every frame, and its right end is pinned to the
                // cursor.
                layoutLine(之);
                copyRect(recordRect, 之.drawRect);
                recordRect.left -= offset;
                recordRect.right = cursorX;
            }
            if (recordRect.right < 0) {
                break;
            }
            // E.g. after the offset a recorded bar spans 100-260 and its lyric bar 150-300 with
            // the cursor at 208: the overlap 150-260 is clipped to 150-208 and filled with the
            // sung paint.
            if (之.wordIndex >= 0 && 之.wordIndex < lyricLines.size()) {
                WaveWord 事实 = lyricLines.get(之.wordIndex);
				/*音高相同时绘制重叠部分*/
                if (之.level == 事实.level) {
                    copyRect(lineRectOther, 事实.drawRect);
                    lineRectOther.left -= offset;
                    lineRectOther.right -= offset;
                    recordRect.top = lineRectOther.top;
                    recordRect.bottom = lineRectOther.bottom;

                    overlapRect.top = lineRectOther.top;
                    overlapRect.bottom = lineRectOther.bottom;
                    int overlapRight = Math.max(recordRect.left, lineRectOther.left);
                    int overlapLeft = Math.min(recordRect.right, lineRectOther.right);
                    overlapRect.left = overlapRight;
                    overlapRect.right = overlapLeft;

                    if (overlapRight < overlapLeft) {
                        if (overlapLeft > cursorX) {
                            overlapRect.right = cursorX;
                        }
                        canvas.drawRect(overlapRect, singedPaint);
                    }
                }
            }
            // A note with no rectangle is laid out only for this frame and cleared again so it is
            // laid out afresh on the next frame.
            if (needLayout) {
                之.drawRect = null;
            }
        }
    }

    public void copyRect(Rect dest, Rect ori) {
        dest.left = ori.left;
        dest.top = ori.top;
        dest.right = ori.right;
        dest.bottom = ori.bottom;
    }

    public void drawNoPitch(Canvas canvas) {
        // The paint is built on first use only, as this runs on every draw without lyrics.
        if (noPitchPaint == null) {
            noPitchPaint = new Paint();
            noPitchPaint.setColor(getResources().getColor(R.color.fontcolor_yellow));
            noPitchPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontsize_m));
            noPitchPaint.setAntiAlias(true);
            noPitchPaint.setTypeface(Typeface.SERIF);
        }
        String notestr = getResources().getString(R.string.no_pitch);
        Rect rect = new Rect();
        noPitchPaint.getTextBounds(notestr, 0, notestr.length(), rect);
        // Centred horizontally by the measured text width, with the baseline at half the view
        // height.
        canvas.drawText(notestr, getWidth() / 2 - rect.width() / 2, getHeight() / 2, noPitchPaint);
    }

    /**
     * 画音高指示精灵
     *
     * @param canvas
     */
    public void drawSprite(Canvas canvas) {
        // The sprite moves two rows per frame toward the target and is clamped so it never passes
        // it; e.g. from row 7 to 12 it goes 9, 11, 12, and to -1 it goes 5, 3, 1, -1.
        int sd = spriteTargetRow;
        if (spriteRow != sd) {
            if (spriteRow > sd) {
                spriteRow -= 2;
                if (spriteRow < sd) {
                    spriteRow = sd;
                }
            } else {
                spriteRow += 2;
                if (spriteRow > sd) {
                    spriteRow = sd;
                }
            }
        }

        int top = 0;
        if (spriteRow < 0) {
            top = offscreenY;
        } else {
            // E.g. maxLineIndex 20, row 12, 10 px rows and a 30 px bitmap give a top of 90 - 20 =
            // 70.
            top = (maxLineIndex - spriteRow + 1) * lineHeight - (checkPointBitmap.getHeight() + lineHeight) / 2;
        }
        canvas.drawBitmap(checkPointBitmap, spriteX, top, null);
    }

    /**
     * 麦克风采集的音高
     *
     * @param first  currentTimeMs
     * @param second 频率 × 100
     */
    @Override
    public void onChanged(Integer first, Integer second) {

        // Ignored while no lyrics are loaded or the view is hidden.
        if (!isLyricsLoaded() || getVisibility() != VISIBLE) {
            return;
        }
        // second carries the frequency times 100, so 44000 becomes 440.0; the lookup runs on the
        // calling thread and View.post hands the result to the UI thread.
        final int pitch = findNoteIndex(second / 100f);
        post(new Runnable() {
            @Override
            public void run() {
                setTargetPitch(pitch);
            }
        });
    }

    /**
     * 把频率解析成音符对应的 index
     *
     * @param frequency
     * @return
     */
    public int findNoteIndex(float frequency) {
        float[] source = NOTE_FREQUENCIES;
        int size = source.length;
        // Zero or negative frequencies give -1, anything below the first entry gives 0, and
        // anything at or above the last entry gives -1.
        if (frequency <= source[0]) {
            if (frequency <= 0.0f) {
                return -1;
            }
            return 0;
        }
        if (frequency >= source[size - 1]) {
            return -1;
        }

        float avgLeft;
        float avgRight;
        // Each entry owns the band between the midpoints to its neighbours; the modulo drops the
        // row of twelve, e.g. 440.0 matches entry 57 and returns 57 % 12 = 9.
        for (int i = 1; i < size - 1; ++i) {
            // find midpoints to the two neighbor items
            avgLeft = NOTE_FREQUENCIES[i] - (NOTE_FREQUENCIES[i] - NOTE_FREQUENCIES[i - 1]) / 2;
            avgRight = NOTE_FREQUENCIES[i] + (NOTE_FREQUENCIES[i + 1] - NOTE_FREQUENCIES[i]) / 2;
            // if frequency falls into this range, return the note index within the octave
            if (frequency >= avgLeft && frequency <= avgRight) {
                return i % 12;
            }
        }
        return -1;
    }

    public int getRecordScore() {
        return recordScore;
    }

    /**
     * @param time
     */
    public void setCurrentTime(int time) {
        // The time is always stored, but a redraw is requested only while visible and loaded;
        // index and score updates happen only in onDraw, so scoring advances only through draws.
        currentTimeMs = time;
        if (getVisibility() != VISIBLE) {
            return;
        }
        if (hasLyrics) {
            invalidate();
        }
    }

    public void reset() {
        // Keeps recordScore, unlike resetScore; neither touches currentLineIndex or sentence
        // scores.
        currentTimeMs = 0;
        pendingIndex = 0;
        if (null != recordedLines) {
            recordedLines.clear();
        }
        pitchOffset = 0;
    }

    public void resetScore() {
        // Does nothing while the view is hidden.
        if (getVisibility() != VISIBLE) {
            return;
        }
        currentTimeMs = 0;
        pendingIndex = 0;
        recordScore = 0;
        pitchOffset = 0;
        if (null != recordedLines) {
            recordedLines.clear();
        }
    }

    public void setPitchOffset(int pitchOffset) {
        this.pitchOffset = pitchOffset;
    }

    public void setTargetPitch(int yinnum) {
        // A repeated pitch is ignored so a held note stays one recorded note; a change closes the
        // pending note and starts one on a freshly computed row.
        if (currentPitch == yinnum) {
            return;
        }
        currentPitch = yinnum;
        updateRecordingLine(false);
    }

    public boolean isLyricsLoaded() {
        return hasLyrics;
    }

}
