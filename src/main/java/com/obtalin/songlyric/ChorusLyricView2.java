/*
 * Draws chorus lyrics on top of LyricView. It tints the current line by singer role and places a
 * role avatar beside the first line of each run of lines sung by the same role. The
 * drawCurrentLine and drawLine overrides add colour and avatars around the parent's own drawing,
 * and onLineChanged forwards role changes to a RoleChangeListener. Avatars appear only once
 * chorusAvatarBitmap exists, and layoutLines builds it the first time setMeBitmap or
 * setOtherBitmap receives a new bitmap. Cover frames come from drawables and are kept in a weak
 * cache keyed by resource id.
 */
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
import com.obtalin.util.DensityUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;

/**
 * 合唱歌词View: 根据每行歌词的角色在歌词旁绘制相应的头像
 */
public class ChorusLyricView2 extends LyricView {

    private static final String TAG = ChorusLyricView.class.getSimpleName();

    /**
     * When false, lines are not tinted, no avatars are drawn and no role callbacks are made.
     */
    private boolean isChorus;

    /**
     * Semi-transparent black fill for the circle drawn under the cover frame on lines other than
     * the current one.
     */
    private Paint paint = new Paint();

    /**
     * The setters take these over and recycle the bitmap they replace, so a caller must not use an
     * old bitmap after passing in a new one.
     */
    private volatile Bitmap meBitmap;
    private volatile Bitmap otherBitmap;
    private volatile Bitmap chorusAvatarBitmap;
    private int coverOffset;   // 左侧头像的水平偏移
    /**
     * Decides which role, ME or OTHER, is the user's own part. That part gets the blue text and
     * the blue cover.
     */
    private boolean isCreateChorus;
    /**
     * Keyed by drawable resource id. If a bitmap has been collected, drawCover loads it again and
     * stores a fresh reference.
     */
    private HashMap<Integer, WeakReference<Bitmap>> bitmapCache = new HashMap<>();

    private RectF drawRect = new RectF();
    private Rect avatarRect = new Rect();

    private ChorusLyricView.RoleChangeListener roleChangeListener;

    public ChorusLyricView2(Context context) {
        super(context);
        init(context);
    }

    public ChorusLyricView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChorusLyricView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        paint.setColor(0xcc000000);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        coverOffset = DensityUtils.dpToPx(context, 5f);
    }

    public void setIsChorus(boolean isChorus) {
        this.isChorus = isChorus;
    }

    public void setIsCreateChorus(boolean isCreateChorus) {
        this.isCreateChorus = isCreateChorus;
    }

    @Override
    protected void onLineChanged() {
        // All three must be set; otherwise line changes are ignored.
        if (!isChorus || lyricSentences == null || roleChangeListener == null) {
            return;
        }
        if (currentIndex <= 0) {
            // At the first line the first sentence's role is always reported, even if that line is
            // blank.
            roleChangeListener.onRoleChanged(lyricSentences.get(0).type);
        } else {
            LyricSentence lyricSentence = lyricSentences.get(currentIndex);
            LyricSentence lastLyricSentence = lyricSentences.get(currentIndex - 1);
            // 如果当前行和上一行歌词角色不一样且当前行不为空行, 则通知当前行歌词角色改变
            if (lyricSentence.type != lastLyricSentence.type) {
                if (lyricSentence.fulltxt != null && lyricSentence.fulltxt.trim().length() > 0) {
                    roleChangeListener.onRoleChanged(lyricSentence.type);
                }
            }
            // This is reported on every change past the first line, whether or not the role
            // changed.
            roleChangeListener.onPreviousRole(lastLyricSentence.type);
        }
    }

    @Override
    protected void drawCurrentLine(Canvas canvas) {
        Paint paint = currentPaint;
        // The shared paint is tinted only for this call and restored at the end, so other lines
        // keep the parent's colour.
        final int currentTextColor = paint.getColor();
        if (isChorus) {
            LyricSentence lyricSentence = lyricSentences.get(currentIndex);
            // 当前行由自己演唱时，歌词颜色为蓝色
            if ((lyricSentence.type == LyricSentence.OTHER && isCreateChorus)
                    || (lyricSentence.type == LyricSentence.ME && !isCreateChorus)) {
                paint.setColor(getResources().getColor(R.color.defined_blue));
            } else if (lyricSentence.type == LyricSentence.CHORUS) {
                // 角色为CHORUS时，歌词颜色为绿色
                paint.setColor(getResources().getColor(R.color.defined_green));
            }
        }
        super.drawCurrentLine(canvas);
        // Current line: only the avatar is drawn, with no dimming circle or cover (see drawCover).
        if (isChorus && chorusAvatarBitmap != null) {
            drawCoverForSentence(canvas, currentIndex, 0, true);
        }
        if (currentTextColor != paint.getColor()) {
            paint.setColor(currentTextColor);
        }
    }

    @Override
    protected void drawLine(Canvas canvas, int position, int lineIndex,
                                     LyricDrawContext drawContext) {
        super.drawLine(canvas, position, lineIndex, drawContext);
        if (isChorus && chorusAvatarBitmap != null) {
            drawCoverForSentence(canvas, lineIndex, position, false);
        }
    }

    private void drawCoverForSentence(Canvas canvas, int index, int position, boolean isCurrent) {
        LyricSentence sentence = lyricSentences.get(index);
        // Blank lines and sentences of type 3 get no avatar.
        if (sentence.fulltxt == null || sentence.fulltxt.trim().length() == 0 || sentence.type == 3)
            return;
        float lineWidth = getLineWidth(index);
        int textHeight = getLineTextHeight(index);
        // This is the left edge of a line centred in the view. For example, a width of 1080 and a
        // lineWidth of 400 give 340. OTHER then puts the avatar at x=740, and other roles at 340
        // minus the avatar width.
        int left = (int) (getWidth() - lineWidth) / 2;
        int bottom = getLineBottom(index);
        // Centres the avatar on a point a quarter of the text height above the line bottom. For
        // example, bottom 200, text height 40 and avatar height 60 give y=200-10-30=160.
        float y = bottom - textHeight / 4f - chorusAvatarBitmap.getHeight() / 2f;
        float x;
        // OTHER avatars sit right of the text; all other roles sit left of it.
        if (sentence.type == LyricSentence.OTHER) {
            x = left + lineWidth;
        } else {
            x = left - chorusAvatarBitmap.getWidth();
        }

        // 从index往上查找第一个角色不为3的句子
        int lastChar = 3;
        if (index > 0) {
            for (int i = index - 1;i >= 0;i--) {
                LyricSentence lastSent = lyricSentences.get(i);
                if (lastSent.type != 3) {
                    lastChar = lastSent.type;
                    break;
                }
            }
        }
        // 角色与上方第一个有效句子的角色不同时才绘制头像
        if (lastChar != sentence.type) {
            drawCover(canvas, sentence.type, x, y, isCurrent);
        }

    }

    private void drawCover(Canvas canvas, int sentenceChar, float x, float y, boolean isCurrent) {
        Bitmap avatarBitmap;
        int coverRes;
        switch (sentenceChar) {
            case LyricSentence.ME: {
                avatarBitmap = meBitmap;
                if (isCreateChorus) {
                    coverRes = R.drawable.dark_red_cover_left;
                } else {
                    coverRes = R.drawable.dark_blue_cover_left;
                }
                // Left-side avatars move a further 5dp (coverOffset) away from the text; OTHER
                // avatars on the right are not shifted.
                x -= coverOffset;
                break;
            }
            case LyricSentence.OTHER: {
                avatarBitmap = otherBitmap;
                if (isCreateChorus) {
                    coverRes = R.drawable.dark_blue_cover_right;
                } else {
                    coverRes = R.drawable.dark_red_cover_right;
                }
                break;
            }
            default: {
                avatarBitmap = chorusAvatarBitmap;
                coverRes = R.drawable.dark_green_cover_left;
                x -= coverOffset;
                break;
            }
        }
        WeakReference<Bitmap> bitmapRef = bitmapCache.get(coverRes);
        Bitmap coverBitmap = bitmapRef != null && (coverBitmap = bitmapRef.get()) != null ?
                coverBitmap : null;

        if (coverBitmap == null) {
            BitmapDrawable coverDrawable = (BitmapDrawable) getResources().getDrawable(coverRes);
            coverBitmap = coverDrawable.getBitmap();
            bitmapCache.put(coverRes, new WeakReference<>(coverBitmap));
        }

        // If the role's bitmap has not been set, nothing is drawn for that line.
        if (avatarBitmap != null) {
            canvas.drawBitmap(avatarBitmap, x, y, null);
            if (isCurrent) {
                return;
            }
            int h = avatarBitmap.getScaledHeight(canvas);
            int w = avatarBitmap.getScaledWidth(canvas);
            // The circle sits in the h×h square. For OTHER that square is at the right end: w=70,
            // h=60 gives x+40, against x+30 for other roles.
            float circleX = sentenceChar == LyricSentence.OTHER ? x + (w - h) + h / 2 : x + h / 2;
            float circleY = y + h / 2;
            drawRect.set(x, y, x + w, y + h);
            // The dimmed circle covers the avatar's h×h square, and the cover frame is then
            // stretched over the whole w×h box.
            canvas.drawCircle(circleX, circleY, h / 2, paint);
            canvas.drawBitmap(coverBitmap, null, drawRect, null);
        }
    }

    public void setMeBitmap(Bitmap bitmap) {
        if (meBitmap == bitmap)
            return;
        // The previous bitmap is recycled before it is replaced.
        if (meBitmap != null)
            meBitmap.recycle();
        meBitmap = bitmap;
        // Builds the shared chorus avatar on the first call. drawCurrentLine and drawLine draw no
        // avatars while it is null.
        layoutLines();
    }

    public void setOtherBitmap(Bitmap bitmap) {
        if (otherBitmap == bitmap)
            return;
        if (otherBitmap != null)
            otherBitmap.recycle();
        otherBitmap = bitmap;
        layoutLines();
    }

    private void layoutLines() {
        // The composite is built only once, so later setter calls leave it unchanged.
        if (chorusAvatarBitmap != null) {
            return;
        }
        // 由默认头像和绿色封面合成合唱头像
        int width = getResources().getDimensionPixelSize(R.dimen.chorus_sing_avatar_width);
        int height = getResources().getDimensionPixelSize(R.dimen.chorus_sing_avatar_height);
        Bitmap avatar = ((BitmapDrawable)(getResources().getDrawable(R.drawable.default_chorus_avatar_normal))).getBitmap();
        Bitmap cover = ((BitmapDrawable)(getResources().getDrawable(R.drawable.green_cover_left))).getBitmap();
        Bitmap newBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newBitmap);
        // The default avatar fills the left height×height square, and the green cover is stretched
        // over the full width×height box on top of it.
        canvas.drawBitmap(avatar, new Rect(0, 0, avatar.getWidth(), avatar.getHeight()),
                new Rect(0, 0, height, height), null);
        canvas.drawBitmap(cover, new Rect(0, 0, cover.getWidth(), cover.getHeight()),
                new Rect(0, 0, width, height), null);

        chorusAvatarBitmap = newBitmap;
        avatarRect = new Rect(0, 0, width, height);
    }

    /**
     * The listener receives onRoleChanged and onPreviousRole from onLineChanged.
     */
    public void setOnRoleChangeListener(ChorusLyricView.RoleChangeListener roleChangeListener) {
        this.roleChangeListener = roleChangeListener;
    }
    /**
     * Returns the view's own list rather than a copy.
     */
    public List<LyricSentence> getLyricSentences() {
        return this.lyricSentences;
    }

}
