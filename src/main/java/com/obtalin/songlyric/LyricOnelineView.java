/*
 * Shows one lyric line, centred horizontally with its baseline 15 dp from the top, and chooses
 * that line from the playback time. dataInit parses a lyric file with LyricReader into sentences
 * and the start-sing time, and sets the line index to -1. updateLrc maps each time to a line index
 * and asks for a redraw. onDraw reads that index, so no text appears until updateLrc has run after
 * dataInit. setTextSize and setShadowLayer update both paints, so the sung and unsung text keep
 * the same size and shadow.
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
import com.obtalin.util.Util;
import com.utils.LogUtils;

import java.io.File;
import java.util.List;

/**
 * 演唱界面使用的歌词（只显示一行）
 * 
 */
public class LyricOnelineView extends View {

	private final String TAG = "LrcView";
	private float mFontSize;

	/**
	 * Margin kept at each side when text is fitted to the width and when start-point markers are
	 * offset. It is 0 if the resource lookup fails.
	 */
	private final int VIEW_PADDING = getDimensionPixelSize(getContext(), 3);
	// 当前歌词和未唱歌词的画笔
	private Paint currentLineHasSingedPaint;
	private Paint currentLineUnSingedPaint;
	private int width;
	private int height;
	private int currentLineIndex = 0;
	/**
	 * Playback position in milliseconds. It is compared with sentence start times and with
	 * startSingTime.
	 */
	public int currenttime = 0;
	private boolean eachWordMode;
	public List<LyricSentence> sentences = null;

	public int startSingTime = 0;

	public LyricOnelineView(Context paramContext) {
		super(paramContext);
		init();
	}

	public LyricOnelineView(Context paramContext, AttributeSet paramAttributeSet) {
		super(paramContext, paramAttributeSet);
		init();
	}

	/**
	 * Returns 0 instead of throwing when the resource is not found.
	 */
	public static int getDimensionPixelSize(Context context, int resId) {
		int dimen = 0;
		try {
			dimen = context.getResources().getDimensionPixelSize(resId);
		} catch (Resources.NotFoundException e) {
		}
		return dimen;
	}

	private void init() {
		// The fallback size of 10 px stays in effect if fontsize_s cannot be found.
		mFontSize = 10;
		try {
			mFontSize = getResources().getDimensionPixelSize(R.dimen.fontsize_s);
		} catch (Resources.NotFoundException localException1) {
		}
		this.currentLineUnSingedPaint = new Paint();
		this.currentLineUnSingedPaint.setAntiAlias(true);
		this.currentLineUnSingedPaint.setTextSize(mFontSize);
		this.currentLineUnSingedPaint.setColor(Color.argb(255, 255, 255, 255));
		this.currentLineUnSingedPaint.setTypeface(Typeface.SERIF);

		this.currentLineHasSingedPaint = new Paint();
		this.currentLineHasSingedPaint.setAntiAlias(true);
		this.currentLineHasSingedPaint.setTextSize(mFontSize);
		this.currentLineHasSingedPaint.setColor(Color.argb(255, 38, 243, 168));
		this.currentLineHasSingedPaint.setTypeface(Typeface.SERIF);
	}

	public void setShadowLayer(float radius,float dx,float dy,int shadowColor){
		this.currentLineUnSingedPaint.setShadowLayer(radius,dx,dy,shadowColor);
		this.currentLineHasSingedPaint.setShadowLayer(radius,dx,dy,shadowColor);
	}
	
	public void setTextSize(int fontSize){
		mFontSize = fontSize;
		this.currentLineHasSingedPaint.setTextSize(mFontSize);
		this.currentLineUnSingedPaint.setTextSize(mFontSize);
	}

	public void dataInit(File songFile) {
		// A null, missing or empty file leaves the earlier sentences, start time and index as they
		// were.
		if (songFile == null || !songFile.exists() || songFile.length() == 0){
		} else {
			LyricReader lyr = new LyricReader();
			lyr.formatLyric(songFile);
			sentences = lyr.getSentences();
			startSingTime = lyr.getStartTime();
			currentLineIndex = -1;
			currenttime = 0;
		}
	}

	/**
	 * 清除当前层画布
	 * 
	 * @param canvas
	 *            将要清楚画布的画布。
	 */
	private void clearCanvas(Canvas canvas) {
		Canvas localCanvas = new Canvas();
		Paint localPaint = new Paint();
		localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		localCanvas.drawPaint(localPaint);
		localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	private Rect getAdaptTextFontSize(String text, int fontsize, Paint paint) {
		Rect localRect = new Rect();
		paint.setTextSize(fontsize);
		paint.getTextBounds(text, 0, text.length(), localRect);
		// Shrinks the size by 2 until the text's right edge plus padding on both sides fits. For
		// example, with width 300, padding 6 and right edge 320, 332 is more than 300, so the size
		// drops. While width is still 0, before onSizeChanged, the loop is skipped.
		while ((this.width > 0)
				&& (this.width < localRect.right + VIEW_PADDING * 2)) {
			fontsize -= 2;
			paint.setTextSize(fontsize);
			paint.getTextBounds(text, 0, text.length(), localRect);
		}
		return localRect;
	}

	private void drawLrcLine(Canvas canvas, int i) {
		// Nothing is drawn when the index is past the list or the text is blank.
		if (sentences == null || sentences.size() <= i) {
			return ;
		}
		LyricSentence lyric = sentences.get(i);
		String text = lyric.fulltxt;
		if (text == null || "".equals(text.trim())) {
			return ;
		}
		Rect localRect = new Rect();
		// The size is reapplied before measuring so that centring uses mFontSize. For example, a
		// view 400 wide with text 200 wide gives x = 100.
		currentLineUnSingedPaint.setTextSize(mFontSize);
		currentLineUnSingedPaint
				.getTextBounds(text, 0, text.length(), localRect);
		int x = (getWidth() - localRect.width()) / 2;
		int y = Util.dip2px(getContext(), 15f);
		canvas.drawText(text, x, y, currentLineUnSingedPaint);
	}

	private void drawHasSingedWords(Canvas canvas, String text, int x, int y, int width) {
		canvas.save();
		// Only the part left of x + width is drawn in the sung colour. With x 50 and width 80 the
		// split falls at 130. drawUnSingedWords clips the rest, so together they show progress
		// across one string.
		canvas.clipRect(0, 0, width + x, getHeight());
		canvas.drawText(text, x, y, currentLineHasSingedPaint);
		canvas.restore();
	}

	private void drawUnSingedWords(Canvas canvas, String text, int x, int y, int width) {
		canvas.save();
		canvas.clipRect(width + x, 0, getWidth(), getHeight());
		canvas.drawText(text, x, y, currentLineUnSingedPaint);
		canvas.restore();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (eachWordMode) {
		}
		if (this.currentLineIndex >= 0) {
			// 画出当前歌词
			drawLrcLine(canvas, this.currentLineIndex);
		} else {
			clearCanvas(canvas);
		}
	}

	@TargetApi(15)
	private void drawStartPoint(Canvas canvas) {
		try {
			// Counts milliseconds left before singing starts. From 1 to 4000 ms it draws one
			// marker per whole second left, so 2500 ms gives 2 markers, each 1.5 marker widths
			// apart.
			int startTime = this.startSingTime - this.currenttime;
			if (startTime > 0 && startTime <= 4000 && this.sentences != null) {
				int ii = startTime / 1000;
				Bitmap startPoint;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
					startPoint = ((BitmapDrawable)getResources().getDrawable(R.drawable.lyric_start_point)).getBitmap();
				} else {
					startPoint = ((BitmapDrawable)getResources().getDrawable(R.drawable.lyric_start_point)).getBitmap();
				}
				for (int i = 0; i < ii; i++) {
					canvas.drawBitmap(startPoint,
							VIEW_PADDING + (int)(startPoint.getWidth() * i * 1.5),
							getHeight() - mFontSize * 2 - 2 * startPoint.getHeight() - 8,
							null);
				}
			}
		} catch (Resources.NotFoundException localNotFoundException) {
			LogUtils.e("View", "draw start point error");
			LogUtils.e("View", localNotFoundException.toString());
		}
	}

	private int getLineIndexByTime(int currentTime) {
		if (sentences != null) {
			// Scans backwards and returns the last sentence whose start is strictly before
			// currentTime. For starts 0, 5000 and 9000, time 6000 gives index 1. Time 0 matches
			// none and returns 0, while null sentences return -1.
			for (int i = sentences.size() - 1; i >= 0; i--) {
				long startTime = sentences.get(i).start;
				if (startTime < currentTime) {
					return i;
				}
			}
		} else {
			return -1;
		}
		return 0;
	}

	public void updateLrc(int currentTime, boolean eachWordMode) {
		this.currenttime = currentTime;
		this.eachWordMode = eachWordMode;
		int i = getLineIndexByTime(this.currenttime);
		// Word mode redraws on every update; otherwise a redraw happens only when the line
		// changes.
		if (eachWordMode || this.currentLineIndex != i) {
			this.currentLineIndex = i;
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The stored width limits text fitting in getAdaptTextFontSize.
		this.width = w;
		this.height = h;
	}
}
