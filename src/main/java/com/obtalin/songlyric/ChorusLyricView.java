package com.obtalin.songlyric;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.obtalin.R;
import com.obtalin.util.Util;

import java.util.List;

/**
 * 合唱模式歌词
 * 
 */
public class ChorusLyricView extends com.obtalin.songlyric.LyricMultlineView {
	private static final String TAG = ChorusLyricView.class.getSimpleName();
	
	private Paint mPaint = new Paint();
	
	private RectF mTemp = new RectF();
	
	private Rect mSrc = new Rect();
	
	private int mGap; //头像向歌词方向偏移的间距
	
	/**
	 * 是否是合唱模式
	 */
	private boolean mIsChorus;
	
	/**
	 * 是否是创建合唱方
	 */
	private boolean mIsCreateChorus;
	
	/**
	 * 合唱首句前的小头像，用于平时滑动歌词时
	 */
	private volatile Bitmap mChorusBitmap;
	
	/**
	 * 自己的头像
	 */
	private volatile Bitmap mMeBitmap;
	
	/**
	 * 合唱方的头像
	 */
	private volatile Bitmap mOtherBitmap;
	
	private OnRoleChangeListener mListener;
	
	/**
	 * 合唱过程中，歌词区域角色切换监听
	 * 
	 */
	public interface OnRoleChangeListener {
		/**
		 * 角色切换（自己到对方唱，对方到自己唱）
		 * @param newRole 切换后的角色
		 */
		public void onChanged(int newRole);
	}

	/**
	 * Role changes of the chorus lyric as ChorusLyricView2 reports them: the role of the line now
	 * sung when it differs from the line before, and the role of the line just left.
	 */
	public interface RoleChangeListener {
		void onRoleChanged(int role);

		void onPreviousRole(int role);
	}
	
	public ChorusLyricView(Context context) {
		super(context);
		init(context);
	}

	public ChorusLyricView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private void init(Context context) {
		mPaint.setColor(0xcc000000);
		mPaint.setStyle(Paint.Style.FILL);
		mGap = Util.dip2px(context, 5);
	}
	
	@Override
	protected void drawLrcLine(Canvas canvas, LyricSentence lyricSentence, int index, Rect rect, int singloc) {
		// Save the shared paint colour so the chorus colouring affects only this line; it is
		// restored after the parent has drawn the line.
		int oldColor = currentSingedPaint.getColor();
		if (mIsChorus) {
			// OTHER when this side created the chorus, or ME when it did not, is drawn in blue.
			// CHORUS is drawn in green. Any other case keeps the existing colour.
			if ((lyricSentence.type == LyricSentence.OTHER && mIsCreateChorus)
					|| (lyricSentence.type == LyricSentence.ME && !mIsCreateChorus)) {
				currentSingedPaint.setColor(getResources().getColor(R.color.defined_blue));
			} else if (lyricSentence.type == LyricSentence.CHORUS) {
				currentSingedPaint.setColor(getResources().getColor(R.color.defined_green));
			}
			if (mChorusBitmap != null) {
				// Uses mLineIndex rather than index, and true marks the current singing line, so
				// no ring or cover is drawn over the avatar.
				addHeader(canvas, singloc, mLineIndex, xpos, currentSingedPaint, true);
			}
		}
		super.drawLrcLine(canvas, lyricSentence, index, rect, singloc);
		if (oldColor != currentSingedPaint.getColor()) {
			currentSingedPaint.setColor(oldColor);
		}
	}

	/**
	 * 设置是否是合唱
	 * @param isChorus true，是；false，不是
	 */
	public void setIsChorus(boolean isChorus) {
		this.mIsChorus = isChorus;
	}
	
	
	public void setIsCreateChorus(boolean isCreateChorus) {
		this.mIsCreateChorus = isCreateChorus;
	}
	
	@Override
	protected void lineChange() {
		if (mIsChorus) { //合唱模式，切换歌词行时需要判断切换的是否是不同演唱方的歌词
			// No callback when there are no sentences or mLastLine is past the end of the list.
			if (lsSentences == null || lsSentences.size() <= mLastLine) return;
			
			if (mListener != null) {
				// At or before the first line, the first sentence's type is always reported, even
				// if it has not changed.
				if (mLineIndex <= 0) {
					mListener.onChanged(lsSentences.get(0).type);
					
				} else {
					LyricSentence currLyric = lsSentences.get(mLineIndex);
					LyricSentence preLyric = lsSentences.get(mLineIndex - 1);
					// Otherwise the listener fires only when adjacent lines belong to different
					// roles.
					if (currLyric.type != preLyric.type) {
						mListener.onChanged(currLyric.type);
					}
				}
			}
		}
	}
	
	@Override
	protected void onDrawDownLine(Canvas canvas, int singloc, int downLine, float xpos, Paint downPaint) {
		// The parent draws the text first, so the avatar is painted on top of it.
		super.onDrawDownLine(canvas, singloc, downLine, xpos, downPaint);
		if (mIsChorus) {
			if (mChorusBitmap != null) {
				addHeader(canvas, singloc, downLine, xpos, downPaint, false);
			}
		}
	}
	
	/**
	 * 画头像
	 * @param canvas 
	 * @param singloc 绘制的纵坐标
	 * @param downLine 画到第几行
	 * @param xpos X轴坐标
	 * @param downPaint 用于画文字的Paint
	 * @param isCurrentLine 是否是当前演唱行
	 */
	private void addHeader(Canvas canvas, int singloc, int downLine, float xpos, Paint downPaint, boolean isCurrentLine) {
		LyricSentence lyric = lsSentences.get(downLine);
		float textlen = downPaint.measureText(lyric.fulltxt);
		int singheight = getFontHeight(downPaint);
		float x;
		// Placement always uses mChorusBitmap's size, whichever avatar is drawn.
		if (lyric.type == LyricSentence.OTHER) { //对方的头像放在歌词后面，其余放在前面
			x = xpos + textlen;
		} else {
			x = xpos - mChorusBitmap.getWidth();
		}
		// Centres the avatar a quarter of a font height above the baseline. For example, singloc
		// 100, font height 40 and bitmap height 30 give 100 - 10 - 15 = 75.
		float y = singloc - singheight / 4.0F - mChorusBitmap.getHeight() / 2.0F;
		// An avatar appears only on the first line and where the role differs from the previous
		// line.
		if (downLine == 0) { //首句有小头像
			drawAvatar(canvas, lyric.type, x, y, isCurrentLine);
		} else {
			LyricSentence preLyric = lsSentences.get(downLine - 1);
			if (preLyric.type != lyric.type) { //切换合唱角色时，多显示一次头像，其他不显示
				drawAvatar(canvas, lyric.type, x, y, isCurrentLine);
			}
		}
	}
	
	private void drawAvatar(Canvas canvas, int type, float x, float y, boolean isCurrentLine) {
		Bitmap src;
		Bitmap chromeBmp;
		switch (type) {
		case LyricSentence.ME:
			src = mMeBitmap; //自己在前面
			if (mIsCreateChorus) { //自己是创建方，则用红色用户背景
				chromeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.dark_red_cover_left))
						.getBitmap();
			} else {
				chromeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.dark_blue_cover_left))
						.getBitmap();
			}
			// ME and the default role are shifted mGap further left; OTHER is not shifted.
			x -= mGap;
			break;
		case LyricSentence.OTHER:
			src = mOtherBitmap; //对方在后面
			if (mIsCreateChorus) { //自己是创建方，则用蓝色用户背景
				chromeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.dark_blue_cover_right))
						.getBitmap();
			} else {
				chromeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.dark_red_cover_right))
						.getBitmap();
			}
			break;
		default://both 用头像和绿色进度条
			x -= mGap;
			src = mChorusBitmap;
			chromeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.dark_green_cover_left))
					.getBitmap();
			break;
		}
		if (src != null) {
			canvas.drawBitmap(src, x, y, null);	
			if (!isCurrentLine) { //普通的歌词，需要用到另一个头像+进度条，歌词上的不用
				// The ring radius is half the bitmap height and sits on the left square. For a
				// 120x40 bitmap, the radius is 20 and cx is x+20; for OTHER, cx is x+100.
				int width = src.getHeight();
				int stroke = src.getWidth();
				float cx = x + width / 2;
				float cy = y + width / 2;
				// mSrc is non-empty here, because it is set together with mChorusBitmap, which the
				// caller requires to be non-null.
				mTemp.set(x, y, x + stroke, y + width);
				float thickness = width / 2;
				if (type == LyricSentence.OTHER) { //对方在右，则往右移动进度条宽度
					cx += stroke - width;
				}
				canvas.drawCircle(cx, cy, thickness, mPaint);
				canvas.drawBitmap(chromeBmp, mSrc, mTemp, null);
			}
		}
	}
	
	/**
	 * 获取字体的高度
	 * @param paint
	 * @return 高度
	 */
	public int getFontHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		// Height runs from top to descent, rounded up, plus 2 pixels.
		return (int) Math.ceil(fm.descent - fm.top) + 2;
	}
	
	/**
	 * 设置我的头像
	 * @param bitmap
	 */
	public void setMeBitmap(Bitmap bitmap) {
		// The replaced bitmap is recycled, so callers must stop using it. Passing the same bitmap
		// again does nothing.
		if (mMeBitmap != bitmap) {
			if (mMeBitmap != null) mMeBitmap.recycle();
			mMeBitmap = bitmap;
			checkChorusBitmap();
		}
	}
	
	/**
	 * 设置对方的头像
	 * @param bitmap
	 */
	public void setOtherBitmap(Bitmap bitmap) {
		if (mOtherBitmap != bitmap) {
			if (mOtherBitmap != null) mOtherBitmap.recycle();
			mOtherBitmap = bitmap;
			checkChorusBitmap();
		}
	}
	
	private void checkChorusBitmap() {
		// Built once: the default avatar is scaled into the left height×height square and the
		// green cover is stretched over the full width×height. For example, 120x40 puts the avatar
		// in 40x40.
		if (mChorusBitmap == null) { //小头像+进度条
			int width = getResources().getDimensionPixelSize(R.dimen.chorus_sing_avatar_width);
			int height = getResources().getDimensionPixelSize(R.dimen.chorus_sing_avatar_height);
			Bitmap bmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_chorus_avatar_normal)).getBitmap();
			Bitmap chromeBmp = ((BitmapDrawable) getResources().getDrawable(R.drawable.green_cover_left)).getBitmap();
			Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			Rect src = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
			Rect dst = new Rect(0, 0, height, height);
			canvas.drawBitmap(bmp, src, dst, null);
			src = new Rect(0, 0, chromeBmp.getWidth(), chromeBmp.getHeight());
			dst = new Rect(0, 0, width, height);
			canvas.drawBitmap(chromeBmp, src, dst, null);
			mChorusBitmap = result;
			// Must match the composite size, because drawAvatar uses it as the source rect for the
			// cover.
			mSrc = new Rect(0, 0, width, height);
		}
	}
	
	public void onDestroy() {
		recycles(mChorusBitmap, mOtherBitmap, mMeBitmap);
	}
	
	private void recycles(Bitmap... bitmaps) {
		for (Bitmap bitmap : bitmaps) recycle(bitmap);
	}
	
	private void recycle(Bitmap bitmap) {
		// Null and already recycled bitmaps are skipped, so a second onDestroy does no harm.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
	
	/**
	 * Returns the live list, not a copy.
	 */
	public List<LyricSentence> getLyricSentences() {
		return lsSentences;
	}
	
	public void setOnRoleChangeListener(OnRoleChangeListener listener) {
		this.mListener = listener;
	}
}
