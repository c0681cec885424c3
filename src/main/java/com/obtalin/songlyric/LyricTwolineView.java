/*
 * Draws two lyric lines inside an Android view: the sentence for the current time and the one
 * after it, even indexes left-aligned on the upper row and odd indexes right-aligned on the lower
 * row. dataInit loads sentences and the sing start time through a fresh LyricReader; updateLrc
 * then picks the current index from the playback time and requests a redraw. In each-word mode
 * onDraw sweeps a highlight across the current word by clipping two passes of the same text and
 * shows countdown markers before singing starts. Text lines are drawn only in each-word mode.
 */
package com.obtalin.songlyric;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obtalin.R;
import com.utils.LogUtils;

import java.io.File;
import java.util.List;

/**
 * 两行交替显示的歌词控件，所在的行左右各留空一个padding
 */
public class LyricTwolineView extends View {
	private static final String TAG = "LrcView";

	private float mFontSize;

	/**
	 * Field initializers run after the View constructor, so getContext is available here; 3 dp
	 * becomes 6 px at density 2.0.
	 */
	private final int VIEW_PADDING = getDimensionPixelSize(getContext(), 3) ;
	
	Paint currentLineUnSingedPaint;
	Paint currentLineHasSingedPaint;

	private int width, height;

	/**
	 * 当前行 位置
	 */
	private int currentLineIndex = 0;

	/**
	 * 时间轴 对齐
	 */
	private boolean eachWordMode;
	/**
	 * Playback time in the same milliseconds as sentence starts; set by updateLrc and read while
	 * drawing.
	 */
	public int currenttime = 0;
	public List<LyricSentence> sentences = null;
	public int startSingTime = 0;
	
	public LyricTwolineView(Context context) {
		super(context);
		init();
	}

	public LyricTwolineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
	 */
	public static int getDimensionPixelSize(Context context, int dpValue) {
		// Adds 0.5 before truncating so values round to the nearest pixel: 14 dp at density 2.75
		// is 38.5, plus 0.5 gives 39. Returns 0 if resources are missing.
		float scale;
		try {
			scale = context.getResources().getDisplayMetrics().density;
			return (int) (dpValue * scale + 0.5f);
		} catch (Resources.NotFoundException nfe) {
			return 0;
		}
	}

	private void init() {
		
		try {
			// Both paints start at this size; getAdaptTextFontSize may later shrink the sung paint
			// per line.
			mFontSize = (float) getDimensionPixelSize(getContext(), 14);
		} catch (Resources.NotFoundException nfe) {
			mFontSize = 10;
		}
		LogUtils.e("font size", String.valueOf(mFontSize));
		currentLineUnSingedPaint = new Paint();
		currentLineUnSingedPaint.setAntiAlias(true);
		currentLineUnSingedPaint.setTextSize(mFontSize);
		currentLineUnSingedPaint.setColor(Color.argb(0xFF, 0xFF, 0xFF, 0xFF)); // 白色
		
		currentLineUnSingedPaint.setTypeface(Typeface.SERIF);
		
		currentLineHasSingedPaint = new Paint();
		currentLineHasSingedPaint.setAntiAlias(true);
		currentLineHasSingedPaint.setTextSize(mFontSize);
		currentLineHasSingedPaint.setColor(Color.argb(0xFF, 0x26,0xF3, 0xA8)); // 绿色
		currentLineHasSingedPaint.setTypeface(Typeface.SERIF);
		
	}
	
	

	public void setShadowLayer(float radius, float dx, float dy, int shadowColor)
	{
		currentLineUnSingedPaint.setShadowLayer(radius, dx, dy, shadowColor);
		currentLineHasSingedPaint.setShadowLayer(radius, dx, dy, shadowColor);
	}
	
	
	
	public void setTextSize(int size)
	{
		// Size is in pixels, unlike the dp value init converts.
		mFontSize = (float)size;
		
		currentLineHasSingedPaint.setTextSize(mFontSize);
		currentLineUnSingedPaint.setTextSize(mFontSize);
	}
	
	/**
	 * 歌词、 歌曲 、起唱 数据初始化
	 */
	public void dataInit(File lyricFile) {
		// A null, missing or empty file keeps the previous sentences. Index -1 stops onDraw from
		// drawing lines until updateLrc picks one.
		if (lyricFile != null && lyricFile.exists() && lyricFile.length()!=0) {
			LyricReader reader = new LyricReader();
			reader.formatLyric(lyricFile);

			sentences = reader.getSentences();
			startSingTime = reader.getStartTime();
			currentLineIndex = -1;
			currenttime = 0;
		}
	}

	
	private void clearCanvas(Canvas can){
		
		Canvas canvas = new Canvas();
		Paint pClear = new Paint();
		pClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(pClear);
		pClear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}
	
	
	
	/**
	 * 设置文本自适应的文字大小
	 * @param text
	 * @param textSize
	 * @param mTextPaint
	 * @return
	 */
	private Rect getAdaptTextFontSize(String text, int textSize, Paint mTextPaint)
	{
		// Sets the paint to textSize and lowers it 2 px at a time until the text's right bound
		// plus a padding on each side fits the width; while width is still 0 nothing shrinks. The
		// size stays on the paint for drawing.
		Rect textRect = new Rect();
		mTextPaint.setTextSize(textSize);
		mTextPaint.getTextBounds(text, 0, text.length(), textRect);
		while(width > 0 && width < (textRect.right + VIEW_PADDING * 2))
		{
			textSize -=2;
			mTextPaint.setTextSize(textSize);
			mTextPaint.getTextBounds(text, 0, text.length(), textRect);
		}
		
		return textRect;
	}
	
	/**
	 * 绘制每一行的歌词
	 * @param canvas
	 * @param position 行号
	 */
	private void drawLrcLine(Canvas canvas, int position) {
		// Positions past the end, such as the line after the last one, and blank text draw
		// nothing.
		if (sentences == null || sentences.size() <= position)
			return;

		LyricSentence ls = sentences.get(position); 
		String fulltxt = ls.fulltxt;
		if (fulltxt == null || "".equals(fulltxt.trim())) {
			return;
		}
		
		Rect gcRect = getAdaptTextFontSize(fulltxt, (int)mFontSize, currentLineHasSingedPaint);
		
		int x;
		int y;
		// Consecutive indexes alternate rows, so the current and next line land on different rows;
		// the even row sits 1.4 font sizes above the odd one.
		if(position % 2 == 1)
		{
			y = height - VIEW_PADDING;
			x = width - VIEW_PADDING - gcRect.width();
		}
		else
		{
			y = height - VIEW_PADDING - (int) (mFontSize * 1.4); // 偶数行上移
			x = VIEW_PADDING;
		}
		
		List<LyricWord> words = ls.words;

		if (words == null || words.size() == 0) {
			LogUtils.e("draw lrcline failure", String.valueOf(words == null ? 0 : words.size()));
			return;
		}

		int wordCount = words.size();
		if (wordCount > 0 && eachWordMode) {
			
			// Copies the possibly shrunk sung size to the unsung paint so both passes line up.
			currentLineUnSingedPaint.setTextSize(currentLineHasSingedPaint
					.getTextSize());
			Rect gcRectgc = new Rect();
			int length = 0;
			int left;
			int is, span;
			float ratio;
			if (currenttime < words.get(wordCount-1).stop) // 当前<结束
			{
				// cur is the first word whose stop is after the current time.
				int cur = 0;
				for (int j = 0; j < wordCount; ++j) {
					if (currenttime < words.get(j).stop)  // 当前<字的结束
					{
						cur = j;
						break;
					}
				}
				if (cur > 0) {
					// Counts the characters of the words before cur, each non-null word adding its
					// length, giving the current word's offset in fulltxt; that prefix's pixel
					// width becomes left.
					for (int j = 0; j < cur; ++j) {
						String t = words.get(j).word;
						if (t != null)
							length += t.length() - 1;

					}
					length += cur;
					currentLineHasSingedPaint.getTextBounds(fulltxt, 0, length,gcRectgc);
					left = gcRectgc.width();
				} else {
					left = 0;
				}

				// span measures the current word's characters, capped at the end of the text; for
				// the last word l stays 1, so one character is measured unless that reaches the
				// end.
				int l = 1;
				is = length;
				if (cur + 1 < wordCount) {
					l = words.get(cur).word.length();
				}

				if (fulltxt.length() > l) {
					if (length + l >= fulltxt.length()) {
						is = fulltxt.length();
					} else {
						is += l;
					}
				}
				currentLineHasSingedPaint.getTextBounds(fulltxt, length, is,gcRectgc);
				span = gcRectgc.width();

				// ratio is the elapsed share of the current word. Example: left 120, span 40, word
				// 1000-1400 and time 1100 give ratio 0.25 and a cut at 130 px; text left of x+130
				// is green, the rest white.
				ratio = (float) (currenttime - words.get(cur).start)
						/ (float) (words.get(cur).stop - words.get(cur).start);
				int cutPoint = (int) (left + span * ratio);
				int sx = cutPoint;
				
				drawHasSingedWords(canvas, fulltxt, x, y, cutPoint);
				drawUnSingedWords(canvas, fulltxt, x, y, sx);

			} 
			else  // 已经完全唱完了这一句歌
			{
				canvas.drawText(fulltxt, x, y, currentLineHasSingedPaint);
			}
		}
	}

	/**
	 * 绘制已经唱过的词
	 * 
	 * @param canvas
	 *          画板
	 * @param content
	 *          画的内容
	 * @param x
	 *          该行文字的X
	 * @param y
	 *          该行文字的Y
	 * @param progressWidth
	 *          前景色覆盖的范围
	 */
	private void drawHasSingedWords(Canvas canvas, String content, int x, int y,
			int progressWidth) {
		// Clipping limits the green pass to the area left of the cut, while drawUnSingedWords
		// clips the white pass to the right of it, so together they show one full line.
		canvas.save();
		canvas.clipRect(0, 0, progressWidth + x, this.getHeight());
		canvas.drawText(content, x, y, currentLineHasSingedPaint);
		canvas.restore();
	}

	/**
	 * 绘制未唱过的词
	 * 
	 * @param canvas
	 *          画板
	 * @param content
	 *          画的内容
	 * @param x
	 *          该行文字的X
	 * @param y
	 *          该行文字的Y
	 * @param progressWidth
	 *          前景色覆盖的范围
	 */
	private void drawUnSingedWords(Canvas canvas, String content, int x, int y,
			int progressWidth) {
		canvas.save();
		canvas.clipRect(progressWidth + x, 0, this.getWidth(), this.getHeight());
		canvas.drawText(content, x, y, currentLineUnSingedPaint);
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(eachWordMode){
			drawStartPoint(canvas);
		}
		
		// 有文本可供显示
		if(currentLineIndex >= 0)
		{
			// The following line may be past the end; drawLrcLine then returns without drawing.
			drawLrcLine(canvas, currentLineIndex);
			drawLrcLine(canvas, currentLineIndex + 1);
		}
		else		//至少清空画布
		{
			clearCanvas(canvas);
		}
		
	}
	
	@TargetApi(15)
	private void drawStartPoint(Canvas canvas){
		
		try {
			// c is the time until singing starts; within the last 4 seconds c / 1000 markers are
			// drawn, so 3500 ms gives 3 and 800 ms gives none.
			int c = startSingTime - currenttime;
			
			if(c > 0 && c <=4000 && sentences != null){
				c = c /1000;
				Bitmap bitmap;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
					bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.lyric_start_point)).getBitmap();
				}else{
					bitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.lyric_start_point)).getBitmap();
				}
				
				for(int i = 0; i < c;i++){
					 // Markers are spaced 1.5 bitmap widths apart from the left padding and placed
					 // above the text rows.
					 canvas.drawBitmap(bitmap, VIEW_PADDING + (int)(bitmap.getWidth() * i * 1.5),getHeight()-mFontSize*2-bitmap.getHeight()*2-8, null);
				}
			}
		} catch (Resources.NotFoundException e) {
			LogUtils.e("View", "draw start point error");
			LogUtils.e("View", e.toString());
		}
	}
	
	/**
	 * 根据时间获取行号位置
	 * 
	 * @param time
	 * @return
	 */
	private int getLineIndexByTime(int time) {
		// Scans from the end for the last sentence starting strictly before time; returns 0 when
		// none does and -1 when no sentences are loaded. Example: starts 0, 5000, 9000 and time
		// 5000 give 0.
		if (sentences != null) {
			for (int i = sentences.size() - 1; i >= 0; i--) {
				if (sentences.get(i).start < time)
					return i;
			}
			return 0;
		}
		else
			return -1;
	}
	
	/**
	 * 刷新歌词图
	 * 
	 * @param time
	 * @param eachword
	 */
	public void updateLrc(int time, boolean eachword) {
		
		currenttime = time;
		eachWordMode = eachword;
		
		int newLine = getLineIndexByTime(currenttime);
		// Outside each-word mode only a line change triggers a redraw; each-word mode redraws on
		// every call so the highlight advances.
		if(!eachword && currentLineIndex == newLine)
			return;
		
		currentLineIndex  = newLine;
		this.invalidate(); // 刷新歌词图
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// width and height drive line placement and text fitting; they stay 0 until the first size
		// change.
		width = w;
		height = h;
		
		
	}
}
