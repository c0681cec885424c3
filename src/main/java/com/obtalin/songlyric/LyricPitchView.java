/*
 * Draws a scrolling karaoke pitch chart. Target pitch blocks loaded from a file and the singer's
 * recorded pitch segments slide left past a fixed vertical line at OFFSET_PX, at 10 ms of song
 * time per dp. init loads the blocks, onMeasure lays them out, and start posts a 30 ms timer that
 * keeps invalidating. Each onDraw with data finds the current word, draws the background, blocks,
 * recorded overlap, line and red marker, then advances the clock 10 ms unless updateMusicTime sets
 * it. Pitch values arrive through onChanged and map to one of 12 levels; each level or word change
 * closes the open recorded segment, adds its matching time to the score and opens a new one.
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
import android.view.View;

import com.obtalin.R;
import com.obtalin.template.ObjectPoolImpl;
import com.obtalin.template.OnChangedListener;
import com.obtalin.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LyricPitchView extends View implements OnChangedListener<Integer, Integer>
{
	public static final String TAG = "LyricPitchView";
	public static int BLOCK_MIN_HEIGHT = 5;// 音调块的最小高度
	public static final int INVALID_LEVEL = -1;// 无效的音调等级
	public static final int INVALID_POSTION = 0;
	/**
	 * Semitone frequencies in Hz in rising order; hz2level picks the entry whose midpoint band
	 * holds a frequency and folds its index modulo 12.
	 */
	public static double[] mPitchLevelArray = new double[]
	{
			65.3800, 69.2413, 73.3612, 77.7262, 82.3509, 87.2508, 92.4422, 97.9425, 103.770, 109.944, 116.486,
			123.417,
			130.760, 138.541, 146.784, 155.517, 164.771, 174.575, 184.962, 195.967, 207.627, 219.981, 233.070,
			246.937,
			261.63, 277.81, 293.66, 311.13, 329.63, 349.23, 369.99, 392.00, 415.30, 440.00, 466.16, 493.88,
			523.31,
			554.447, 587.437, 622.389, 659.421, 698.657, 740.227, 784.27, 830.934, 880.375, 932.757, 988.256, 1047.10,
			1109.40, 1175.41,
			1245.35, 1319.45, 1397.95, 1481.13, 1569.26, 1662.63, 1761.56, 1866.37, 1977.420, 2095.10, 2219.76, 2351.83,
			2491.77, 2640.03,
			2797.11, 2963.54, 3139.87, 3326.69, 3524.630, 3734.34, 3956.54
	};
	/**
	 * Sung levels outside LEVEL_MIN..LEVEL_MAX are not recorded; init raises POSTION_MAX to the
	 * highest block position, and that sets the number of rows.
	 */
	public int LEVEL_MIN = 0;
	public int LEVEL_MAX = 11;
	public int POSTION_MIN = 1;
	public int POSTION_MAX = 20;
	private List<WaveWord> mPitchList = null;
	private List<WaveWord> mRecordList = null;
	/**
	 * Song clock in ms; onDraw advances it and updateMusicTime overwrites it, and it drives both
	 * scrolling and which word is current.
	 */
	private volatile int mCurrentMillis = 0;
	private int mCurrentWordIndex = 0;
	/**
	 * X coordinate of the now line, set in init to 104 dp; whatever is at the current song time is
	 * drawn here.
	 */
	private int OFFSET_PX = 0;
	private Paint mPitchPaint = null;
	private Paint mRecordPaint = null;
	private Paint mLinePaint = null;
	private Paint mNoDataPaint = null;
	private int mPitchTotalMillis = 0;
	private int mRecordScoreMillis = 0;
	private int mLastRecordScore = 0;
	/**
	 * mBlockHei is one row's height; mHeiOffset is added above and below each drawn block so it
	 * shows about BLOCK_MIN_HEIGHT dp tall, and it is negative when rows are taller than that.
	 */
	private int mBlockHei = 10;
	private int mHeiOffset = 0;
	private int mCurPitchLevel = INVALID_LEVEL;
	private int mCurPitchPosition = INVALID_POSTION;
	/**
	 * The recorded segment still being sung; its end time is set only when changeRecordPitch
	 * closes it.
	 */
	private WaveWord mCurRecordWord = null;
	private Bitmap mBmpRedPoint = null;
	private int mLastValidPosition = 0;
	/**
	 * Pool for temporary Rects used while drawing; every create below is paired with a release.
	 */
	private ObjectPoolImpl<Rect> mRectPool = new ObjectPoolImpl<Rect>(Rect.class);
	private Rect mRectSrc = new Rect();
	private Rect mRectDst = new Rect();// 可重用，只是提前分配好内存，要不然每次画会分配对象，导致频繁GC，界面卡顿

	// implements timer
	private Runnable timerRunnable = new Runnable() {

		@Override
		public void run() {
			// Redraws and reposts itself every 30 ms until start, stop or detaching removes it.
			LyricPitchView.this.invalidate();

			postDelayed(timerRunnable, 30);
		}
	};

	/**
	 * Divides by 10 and rounds up, so 1234 ms gives 124 dp and 1230 ms gives 123 dp.
	 */
	public int ms2dp(int ms)
	{
		return ms / 10 + ((ms % 10) > 0 ? 1 : 0);
	}

	public int dp2ms(int dp)
	{
		return dp * 10;
	}

	public LyricPitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (mRectPool == null) mRectPool = new ObjectPoolImpl<Rect>(Rect.class);
	}

	@Override
	public void onDetachedFromWindow() {
		// Drops the lists, the pool and the background bitmap; onDraw then finds no data, and
		// onAttachedToWindow recreates the pool if the view is attached again.
		removeCallbacks(timerRunnable);
		if (mPitchList != null) mPitchList.clear();
		mPitchList = null;
		if (mRecordList != null) mRecordList.clear();
		mRecordList = null;
		if (mRectPool != null) mRectPool.clear();
		mRectPool = null;
		if (mAlpha != null)
		{
			mAlpha.recycle();
			mAlpha = null;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Creates the record list and sets OFFSET_PX even when no path is given; blocks are loaded
	 * only when a path is given.
	 */
	public void init(String pitchPath)
	{
		mRecordList = Collections.synchronizedList(new ArrayList<WaveWord>());
		OFFSET_PX = Util.dip2px(getContext(), 104);
		if (pitchPath == null || pitchPath.length() == 0) return;

		mPitchList = LyricReader.LoadPitch(new File(pitchPath), 0);
		if (mPitchList != null && mPitchList.size() != 0)
		{
			if (mPitchList != null && mPitchList.size() > 0)// 加入头上的插白
			{
				WaveWord ww = mPitchList.get(0);
				// A lead-in word running from 0 to the first real start lets getCurrentWord return
				// index 0 before singing begins; being zero length, it adds nothing to the total.
				WaveWord newWW = new WaveWord(0, 0, 1, 0);
				newWW.nextStartTime = ww.startTime;
				mPitchList.add(0, newWW);
			}
			mPitchTotalMillis = 0;
			mRecordScoreMillis = 0;
			int size = mPitchList.size();
			for (int i = 0; i < size; ++i)
			{
				WaveWord word = mPitchList.get(i);
				// The total target time is the denominator of the score.
				mPitchTotalMillis += (word.lastTime - word.startTime);
				if(POSTION_MAX < word.position)
					POSTION_MAX = word.position;
			}
		}
	}

	private void calculateRects()
	{
		// calculate show rect of each pitch item
		if (mPitchList == null || mPitchList.size() == 0) return;
		// Splits the height into POSTION_MAX + 2 rows, so with the default 20 positions they fill
		// rows 1 to 20 and leave a free row above and below; a 440 px view gives 20 px rows.
		mBlockHei = getMeasuredHeight() / (POSTION_MAX + 2);
		mHeiOffset = (Util.dip2px(getContext(), BLOCK_MIN_HEIGHT) - mBlockHei) / 2;
		int size = mPitchList.size();
		for (int i = 0; i < size; ++i)
		{
			WaveWord word = mPitchList.get(i);
			calcDrawRect(word);
		}
	}

	public boolean isValid()
	{
		return mPitchList != null && mPitchList.size() > 0;
	}

	public void start()
	{
		mCurrentMillis = 0;
		mRecordScoreMillis = 0;
		mLastRecordScore = 0;
		mSkipPreludeSeconds = 0;
		if (mRecordList != null) mRecordList.clear();
		removeCallbacks(timerRunnable);
		if (isValid())
		{
			// The first redraw comes after one second.
			postDelayed(timerRunnable, 1000);
		}
	}

	public void stop()
	{
		mCurrentMillis = 0;
		mRecordScoreMillis = 0;
		if (mRecordList != null) mRecordList.clear();
		removeCallbacks(timerRunnable);
		mSkipPreludeSeconds = 0;
	}

	public void copyRect(Rect desRect, Rect srcRect)
	{
		desRect.left = srcRect.left;
		desRect.top = srcRect.top;
		desRect.right = srcRect.right;
		desRect.bottom = srcRect.bottom;
	}

	public boolean isNeedDraw(int left, int right)
	{
		int limit = getWidth();
		return left < limit && right > 0;
	}

	/**
	 * Linear scan for the word whose range from startTime up to but not including nextStartTime
	 * holds ms; gives -1 when none does, such as after the last word.
	 */
	public int getCurrentWord(int ms)
	{
		if (!isValid()) return (-1);
		int size;
		if ((size = mPitchList.size()) == 0) return (-1);
		int i;
		for (i = 0; i < size; ++i)
		{
			WaveWord word = mPitchList.get(i);
			if (ms >= word.startTime && ms < word.nextStartTime)
			{
				break;
			}
		}
		if (i >= size) i = -1;
		return i;
	}

	/**
	 * A changed index closes the open recorded segment through onWordIndexChanged.
	 */
	public int refreshCurrentWordIndex()
	{
		int word = getCurrentWord(mCurrentMillis);
		if (mCurrentWordIndex != word)
		{
			int oldIndex = mCurrentWordIndex;
			mCurrentWordIndex = word;
			onWordIndexChanged(oldIndex, word);
		}
		return mCurrentWordIndex;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		calculateRects();
	}

	public void setPitchColor(int pitch_unsing,int pitch_singed){
		if (mPitchPaint == null) mPitchPaint = new Paint();
		if(mRecordPaint == null) mRecordPaint = new Paint();
		mPitchPaint.setColor(pitch_unsing);//R.color.song_pitch_unsing
		mRecordPaint.setColor(pitch_singed);//R.color.song_pitch_singed
	}


	@Override
	public void onDraw(Canvas canvas)
	{
		if (!isValid()){
			drawNoPitchData(canvas);
		}else{
			refreshCurrentWordIndex();
			if (mPitchPaint == null)
			{
				mPitchPaint = new Paint();
				mPitchPaint.setColor(getResources().getColor(R.color.song_pitch_unsing));
			}
			if(mRecordPaint == null)
			{
				mRecordPaint = new Paint();
				mRecordPaint.setColor(getResources().getColor(R.color.song_pitch_singed));
			}
			// draw pitch blocks
			int leftOffset = Util.dip2px(getContext(), ms2dp(mCurrentMillis));
			drawLeftAlpha(canvas);
			drawPitchBlock(canvas, leftOffset);
			drawRecordBlock(canvas, leftOffset);
			drawSplitLine(canvas);
			drawRedPoint(canvas);
			// Each drawn frame moves the clock on 10 ms; updateMusicTime replaces it with the real
			// playback time.
			mCurrentMillis+= 10;
		}
	}

	public void drawNoPitchData(Canvas canvas)
	{
		if (mNoDataPaint == null)
		{
			mNoDataPaint = new Paint();
			mNoDataPaint.setColor(getResources().getColor(R.color.fontcolor_yellow));
			mNoDataPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.fontsize_m));
			mNoDataPaint.setAntiAlias(true);
			mNoDataPaint.setTypeface(Typeface.SERIF);
		}
		String tips = getResources().getString(R.string.no_pitch);
		Rect rect = new Rect();
		mNoDataPaint.getTextBounds(tips, 0, tips.length(), rect);
		int x = getWidth()/2 - rect.width()/2;
		int y = getHeight()/2;
		canvas.drawText(tips, x, y, mNoDataPaint);
	}

	public void drawPitchBlock(Canvas canvas, int leftOffset)
	{
		Rect tmpRect = mRectPool.create();
		int size = mPitchList.size();
		for (int i = mCurrentWordIndex - 10; i < size; ++i)// 从当前词往前10个开始画
		{
			if (i < 0) continue;
			WaveWord word = mPitchList.get(i);
			Rect rect = word.drawRect;
			if (rect == null) continue;
			copyRect(tmpRect, rect);
			tmpRect.left -= leftOffset;
			// One dp is cut off the right edge so neighbouring blocks show a gap.
			tmpRect.right -= Util.dip2px(getContext(), 1) + leftOffset;
			if (isNeedDraw(tmpRect.left, tmpRect.right))
			{
				tmpRect.top -= mHeiOffset;
				tmpRect.bottom += mHeiOffset;
				canvas.drawRect(tmpRect, mPitchPaint);
			}
			// Past the current word, the first block off screen ends the loop, since later blocks
			// start further right.
			if (i > mCurrentWordIndex && !isNeedDraw(tmpRect.left, tmpRect.right))
			{
				break;
			}
		}
		mRectPool.release(tmpRect);
	}

	public void drawRecordBlock(Canvas canvas, int leftOffset)
	{
		if (mRecordList == null || mRecordList.size() == 0) return;
		Rect tmpRect = mRectPool.create();
		int size = mRecordList.size();
		// Walks newest first, so it can stop at the first block lying wholly left of the view.
		for (int i = size - 1; i >= 0; --i)
		{
			WaveWord tone = mRecordList.get(i);
			boolean tmpRectFlag = (tone.drawRect == null);

			if (i == (size - 1) || tmpRectFlag)
			{// last one MUST calculate every time
				calcDrawRect(tone);
				copyRect(tmpRect, tone.drawRect);
				tmpRect.left -= leftOffset;
				// The open segment reaches the now line whatever end time is stored in it.
				tmpRect.right = OFFSET_PX;
			}
			else
			{
				copyRect(tmpRect, tone.drawRect);
				tmpRect.left -= leftOffset;
				tmpRect.right -= leftOffset;
			}

			if (tmpRect.right < 0)
			{
				break;
			}
			else if (tone.wordIndex >= 0 && tone.wordIndex < mPitchList.size())
			{
				WaveWord word = mPitchList.get(tone.wordIndex);
				if (tone.level == word.level)// only draw the same tone
				{
					Rect wordRect = mRectPool.create();
					copyRect(wordRect, word.drawRect);
					wordRect.left -= leftOffset;
					wordRect.right -= leftOffset;
					// Only the part that overlaps the target block is painted, and never right of
					// the now line.
					Rect bothRect = getBothArea(wordRect, tmpRect);
					if (bothRect != null)
					{
						bothRect.top -= mHeiOffset;
						bothRect.bottom += mHeiOffset;
						if (bothRect.right > OFFSET_PX)
						{
							bothRect.right = OFFSET_PX;
						}
						canvas.drawRect(bothRect, mRecordPaint);
						mRectPool.release(bothRect);
					}
					mRectPool.release(wordRect);
				}
			}
			// A rect computed only for this frame is dropped again.
			if (tmpRectFlag) tone.drawRect = null;
		}
		mRectPool.release(tmpRect);
	}

	public void drawSplitLine(Canvas canvas)
	{
		if (mLinePaint == null)
		{
			mLinePaint = new Paint();
			mLinePaint.setColor(getResources().getColor(R.color.red));
		}
		canvas.drawRect(OFFSET_PX - 2, 1, OFFSET_PX, getHeight() - 1, mLinePaint);
	}
	private Bitmap mAlpha =null;
	/**
	 * Stretches the background bitmap over the strip left of the now line; it is decoded once and
	 * recycled on detach.
	 */
	public void drawLeftAlpha(Canvas canvas)
	{
		if(mAlpha == null) {
			mAlpha = BitmapFactory.decodeResource(getResources(), R.drawable.singroom_sound_check_left_bg);
		}
		mRectSrc.set(0,0,mAlpha.getWidth(),mAlpha.getHeight());
		mRectDst.set(-1,1,OFFSET_PX, getHeight() - 1);
		canvas.drawBitmap(mAlpha,mRectSrc,mRectDst,null);
	}

	int lastPointPosition = 7;
	/**
	 * Moves the marker one position per frame toward the current pitch position, or toward the
	 * last valid one, and requests redraws until it arrives; going from 7 to 10 takes three
	 * frames.
	 */
	public void drawRedPoint(Canvas canvas)
	{
		if (mBmpRedPoint == null)
		{
			mBmpRedPoint = BitmapFactory.decodeResource(getResources(), R.drawable.singroom_sound_check_point);
		}
		int destPosition = INVALID_POSTION;
		if(isPositionValid(mCurPitchPosition))
			destPosition = mCurPitchPosition;
		else destPosition = mLastValidPosition;
		if(lastPointPosition != destPosition) {//动态的红点

			if (lastPointPosition > destPosition) {
				int dist = (lastPointPosition - destPosition);
				int step = ((dist + 1)/2);
				lastPointPosition -= 1;
				if (lastPointPosition < destPosition)
					lastPointPosition = destPosition;
			} else {
				int dist = (destPosition - lastPointPosition);
				int step = ((dist + 1)/2);
				lastPointPosition += 1;
				if (lastPointPosition > destPosition)
					lastPointPosition = destPosition;
			}
			postInvalidate();
		}
		int left = OFFSET_PX - mBmpRedPoint.getWidth() / 2 - 1;
		// Centres the marker on the row of lastPointPosition, using the same row formula as
		// calcDrawRect.
		int top = ((POSTION_MAX - lastPointPosition + POSTION_MIN)* mBlockHei) 			//block + gap
				- (mBmpRedPoint.getHeight() - mBlockHei)/2
				- mHeiOffset;
		canvas.drawBitmap(mBmpRedPoint, left,top , null);
	}

	/**
	 * Writes the raw frequency, level and last valid position as text near the top middle.
	 */
	public void drawText(Canvas canvas, Paint paint)
	{
		paint.setColor(getResources().getColor(R.color.red));
		paint.setTextSize(Util.dip2px(getContext(), 14));
		String txt = String.format("f:%d  level:%d  point:%d", (int) pitchHz, mCurPitchLevel,mLastValidPosition);
		canvas.drawText(txt, getWidth() / 2 - 50, mBlockHei * 3, paint);
	}

	/**
	 * Returns a pooled rect the caller must release, or null when r1 and r2 don't overlap.
	 */
	public Rect getBothArea(Rect r1, Rect r2)
	{
		Rect tmp = mRectPool.create();
		boolean has = tmp.setIntersect(r1, r2);
		if (!has)
		{
			mRectPool.release(tmp);
			tmp = null;
		}
		return tmp;
	}

	/**
	 * Maps time to x and position to row: a start of 2000 ms lands 200 dp right of the now line,
	 * and with 20 positions position 20 sits in row 1 while position 1 sits in row 20.
	 */
	public void calcDrawRect(WaveWord word)
	{
		int useTime = word.lastTime - word.startTime;
		Rect rect = new Rect();
		rect.left = Util.dip2px(getContext(), ms2dp(word.startTime)) + OFFSET_PX;
		rect.top = (POSTION_MAX - word.position + POSTION_MIN)* mBlockHei;
		rect.right = rect.left + Util.dip2px(getContext(), ms2dp(useTime));
		rect.bottom = rect.top + mBlockHei;
		word.drawRect = rect;
	}

	public void updatePitchLevel(int level)
	{
		if (mCurPitchLevel != level)
		{
			mCurPitchLevel = level;
			changeRecordPitch(false);
		}
	}

	private void onWordIndexChanged(int oldIndex, int newIndex)
	{
		changeRecordPitch(true);
		invalidate();
	}

	public WaveWord getPitchWord(int index)
	{
		if (isValid() && index >= 0 && index < mPitchList.size())
		{
			return mPitchList.get(index);
		}
		return null;
	}

	/**
	 * Closes the open segment at the current time and, when its level matches its target word,
	 * adds the overlapping ms to the score; word 0, the lead-in, never scores.
	 */
	public void changeRecordPitch(boolean byWordIndexChanged)
	{
		if (!isValid()) return;
		if (mCurRecordWord != null)
		{
			mCurRecordWord.lastTime = mCurrentMillis;
			calcDrawRect(mCurRecordWord);
			WaveWord pitchWord = getPitchWord(mCurRecordWord.wordIndex);
			if (pitchWord != null && mCurRecordWord.level == pitchWord.level && mCurRecordWord.wordIndex > 0)
			{
				Rect pitchRect = pitchWord.drawRect;
				Rect recordRect = mCurRecordWord.drawRect;
				Rect both = getBothArea(pitchRect, recordRect);
				if (both != null)
				{
					int scoreStart = Math.max(mCurRecordWord.startTime, pitchWord.startTime);
					int scoreEnd = Math.min(mCurRecordWord.lastTime, pitchWord.lastTime);
					int scoreMs = 0;
					if (scoreStart > 0 && scoreEnd > scoreStart)
					{
						scoreMs = scoreEnd - scoreStart;
					}
					if (scoreMs > 0)
					{
						mRecordScoreMillis += scoreMs;
						if (mPitchTotalMillis > 0)
						{
							// The score is in ten-thousandths of the total target time: 3000
							// matched ms out of 60000 gives 500.
							mLastRecordScore = (int) (mRecordScoreMillis * 10000L / mPitchTotalMillis);
						}
					}
					mRectPool.release(both);
				}
			}
		}

		WaveWord oldRecordWord = mCurRecordWord;
		mCurRecordWord = null;
		mCurPitchPosition = 0;
		if (isLevelValid(mCurPitchLevel))
		{
			int startMillis = mCurrentMillis;
			int lastMillis = startMillis + 0;
			// A word change keeps the old level and position, because only the word has moved, not
			// the voice.
			if (byWordIndexChanged && oldRecordWord != null)
			{
				mCurRecordWord = new WaveWord(startMillis, lastMillis, oldRecordWord.level, oldRecordWord.position);
			}
			else
			{
				WaveWord curPitchWord = getPitchWord(mCurrentWordIndex);
				if (curPitchWord != null)
				{
					// Shifts the target position by the level difference: a target at position 8
					// and level 3, sung at level 5, gives position 10.
					mCurPitchPosition = curPitchWord.position - curPitchWord.level + mCurPitchLevel;
				}
				if (isPositionValid(mCurPitchPosition))
				{
					mLastValidPosition = mCurPitchPosition;
				}
				mCurRecordWord = new WaveWord(startMillis, lastMillis, mCurPitchLevel, mCurPitchPosition);
			}
			mCurRecordWord.wordIndex = mCurrentWordIndex;
			mRecordList.add(mCurRecordWord);
		}
	}

	public boolean isLevelValid(int level)
	{
		return level >= LEVEL_MIN && level <= LEVEL_MAX;
	}
	public boolean isPositionValid(int position) { return position >= POSTION_MIN && position <= POSTION_MAX;}



    private float pitchHz =0.0f;

    @Override
    public void onChanged(Integer oldValue, Integer newValue) {
        // Values arrive in hundredths of Hz, so 44000 becomes 440.0 Hz.
        pitchHz = ((float)newValue)/100;
        int level = hz2level(pitchHz);
        updatePitchLevel(level);
    }

	/**
	 * Each entry covers the band from the midpoint with its lower neighbour to the midpoint with
	 * its upper one; 440 covers 427.65 to 453.08 and, at index 33, returns level 9. The first and
	 * last entries, and anything below 65.38, return -1.
	 */
	public int hz2level(float hz)
    {
        if(hz <mPitchLevelArray[0] ) return (-1);
        int size = mPitchLevelArray.length;
        for(int i =1;i <size -1;++i)
        {

            double halfSize = (mPitchLevelArray[i] - mPitchLevelArray[i-1])/2;
            double leftBound = mPitchLevelArray[i] - halfSize;
            halfSize = (mPitchLevelArray[i+1] - mPitchLevelArray[i])/2;
            double rightBound = mPitchLevelArray[i] + halfSize;
            if(hz >=leftBound && hz<rightBound)
                return (i+0)%12;

        }
        return (-1);
    }
    //merl  = 1127.01048*ln(f/700+1) Hz
    public static double hz2mel(double hz)	{
        // Mel scale using the natural log; mel2hz below is its inverse.
        double mel = 1127.01048*Math.log(1.0f+hz/700);
        return mel;
    }

    //f=700*(e^(merl/1127.01048)-1)
    public static double mel2hz(double mel)	{
        double hz = 700*(Math.exp(mel/1127.01048)- 1);
        return hz;
    }

	/**
	 * 10000 means the matched time equals the total target time.
	 */
	public int getRecordScore() {
		return mLastRecordScore;
	}

	/** Music Prelude Skip Time*/
	private int mSkipPreludeSeconds = 0;

	/**
	 * Only stores the value; start and stop reset it to 0.
	 */
	public void skipMusicPrelude(int seconds){
		this.mSkipPreludeSeconds = seconds;
	}

	/**
	 * Sets the clock to the playback position, overriding the per-frame advance.
	 */
	public void updateMusicTime(int ms_time){
		mCurrentMillis = ms_time;
		invalidate();
	}
}
