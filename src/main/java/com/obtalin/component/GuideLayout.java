/*
 * Dims its whole area with an overlay colour except for a hole over a target rectangle, drawn as a
 * circle or a rounded rectangle with an optional border, and places its single child beside that
 * hole. The rectangle comes from setGuideRect. When a guide view is set, it is instead recomputed
 * from that view's window position on every layout and draw pass, with margins added and the
 * status bar height taken off. Layout changes of the guide view trigger a relayout here, and a
 * press inside the hole goes to the listener given to setOnClickListener.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.utils.Logger;

/**
 * @Description: APP引导库，较友好的向用户提示
 *
 */
public class GuideLayout extends ViewGroup implements View.OnLayoutChangeListener, View.OnTouchListener {
    private Context context;
    private View guideView;
    private int marginLeft;
    private int marginTop;
    private int marginRight;
    private int marginBottom;

    private int borderColor;
    private int borderWidth;
    private int guideGravity;
    private Paint paint;
    private boolean drawBorder;
    private int shapeType;// 形状类型

    private int lastWidth;
    private int lastHeight;
    private int statusBarHeight;// 补偿状态栏高度
    private OnClickListener clickListener;

    private Path clipPath;
    private int overlayColor;
    private boolean overlayColorSet;
    private int[] location;//绘制引导遮罩View锚点值，非绝对值；

    private int offsetRight;// 水平偏移量
    private int offsetBottom;// 竖直偏移量
    private int offsetLeft;
    private int offsetTop;

    /**
     * The hole, compared directly with view-local touch points. A zero width means no hole, no
     * child placement and no click handling.
     */
    private Rect highlightRect;


    public GuideLayout(Context context) {
        this(context, null);
    }

    public GuideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * @Description: 构造函数
     *
     */
    public GuideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // The super constructor can apply an XML background through the overridden setters below,
        // which set overlayColorSet before this line runs; the default colour is used only when
        // that did not happen.
        if (!overlayColorSet) {
            overlayColor = Color.parseColor("#80000000"); // 默认半透明
        }

        clipPath = new Path();
        location = new int[2];
        highlightRect = new Rect();
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.GuideLayout);

        // Default 2 sets only the top bit, so the child goes above the hole and is centred
        // horizontally.
        guideGravity = ta.getInt(R.styleable.GuideLayout_guideGravity, 2);
        shapeType = ta.getInt(R.styleable.GuideLayout_guideShapeType, 0);
        borderColor = ta.getColor(R.styleable.GuideLayout_guideBorderColor, Color.WHITE);//边框颜色
        borderWidth = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideBorderWidth, 0);//边框宽度兼容不同分辨率

        drawBorder = ta.getBoolean(R.styleable.GuideLayout_guideDrawBorder, true);

        marginLeft = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginLeft, 0);
        marginTop = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginTop, 0);
        marginRight = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginRight, 0);
        marginBottom = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideMarginBottom, 0);

        offsetRight = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideOffsetRight, 0);
        offsetBottom = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideOffsetBottom, 0);
        offsetLeft = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideOffsetLeft, 0);
        offsetTop = ta.getDimensionPixelSize(R.styleable.GuideLayout_guideOffsetTop, 0);

        ta.recycle();

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        setOnTouchListener(this);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only the initial press is tested; returning false in any other case leaves the touch to
        // normal dispatch.
        if (event.getAction() == MotionEvent.ACTION_DOWN && highlightRect.width() > 0) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (clickListener != null && highlightRect.contains(x, y)) {
                clickListener.onClick(this);
                return true;
            }
        }
        return false;
    }

    /**
     * 注册点击事件回调
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Stored without calling super, so the listener fires only through onTouch inside the
        // hole, not anywhere on the overlay.
        this.clickListener = l;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        int width = 0;
        int height = 0;
        int childCount = getChildCount();

        // With both sizes exact the spec sizes are used. Otherwise the child widths are summed and
        // the tallest height is taken, plus padding; e.g. children 100x40 and 60x80 with no
        // padding give 160x80.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {

        } else {
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child.getMeasuredHeight() > height) {
                    height = child.getMeasuredHeight();
                }
                width += child.getMeasuredWidth();
            }
        }
        setMeasuredDimension(widthMode == MeasureSpec.EXACTLY ? widthSize : width + getPaddingLeft() + getPaddingRight(), heightMode == MeasureSpec.EXACTLY ? heightSize : height + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Logger.log("GuideView", "onLayout");
        int width = r - l;
        int height = b - t;
        if (lastWidth != width || lastHeight != height) {
            lastWidth = width;
            lastHeight = height;
        }
        // Refreshes the hole from the guide view before the child is placed against it.
        updateHighlightRect();

        //指示视图
        int childCount = getChildCount();
        if (childCount > 1) {
            throw new RuntimeException("GuideLayout can only have one child view!");
        }

        if (childCount == 1 && highlightRect.width() > 0) {
            int highlightWidth = highlightRect.width();
            int highlightHeight = highlightRect.height();
            View child = getChildAt(0);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            int childLeft;
            int childTop;

            // 位标志：1 左，4 右，2 上，8 下
            if ((guideGravity & 1) != 0 && (guideGravity & 4) != 0) {
                childLeft = centerOffset(highlightRect.left, highlightWidth, childWidth);
            } else if ((guideGravity & 1) != 0) {
                // 水平靠左显示
                childLeft = highlightRect.left - childWidth - offsetLeft;
            } else if ((guideGravity & 4) != 0) {
                // 水平靠右显示
                childLeft = highlightRect.left + highlightWidth + offsetRight;
            } else {
                // 中心水平居中显示
                childLeft = centerOffset(highlightRect.left, highlightWidth, childWidth);
            }

            // Example with only the top bit: hole top 300, child height 80 and offsetTop 10 give
            // childTop 210, so the child's bottom sits 10 px above the hole.
            if ((guideGravity & 2) != 0 && (guideGravity & 8) != 0) {
                // 居中显示
                childTop = centerOffset(highlightRect.top, highlightHeight, childHeight);
            } else if ((guideGravity & 2) != 0) {
                // 垂直向上显示
                childTop = highlightRect.top - childHeight - offsetTop;
            } else if ((guideGravity & 8) != 0) {
                // 垂直向下显示
                childTop = highlightRect.top + highlightHeight + offsetBottom;
            } else {
                // 中心垂直居中显示
                childTop = centerOffset(highlightRect.top, highlightHeight, childHeight);
            }
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
        }
    }

    /**
     * Aligns centres: hole left 100 and width 60 with child width 100 give 100 - (100 - 60) / 2 =
     * 80, so both centres are at 130.
     */
    private int centerOffset(int left, int width, int childWidth) {
        // (targetWidth - childWidth)/2
        return left - (childWidth - width) / 2;
    }

    /**
     * With fullWindow false, the system status_bar_height dimension is read so that window
     * coordinates can be shifted up by it.
     */
    public void setGuideView(View guideView, boolean fullWindow) {
        if (!fullWindow) {
            Resources resources = context.getResources();
            statusBarHeight = getDimenByName(resources, "status_bar_height");
        }
        this.guideView = guideView;
        // Lets the hole follow the target whenever the target's layout changes;
        // onDetachedFromWindow removes this listener.
        this.guideView.addOnLayoutChangeListener(this);
        requestLayout();
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        requestLayout();
        Logger.log("GuideView", "onLayoutChange");
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops any running animation on the child and drops the guide view's reference to this
        // overlay, so the target no longer requests layouts on a detached view.
        View child = getChildAt(0);
        if (child != null){
            child.clearAnimation();
        }

        if (guideView != null) {
            guideView.removeOnLayoutChangeListener(this);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Sets a fixed hole shifted up by the status bar height. updateHighlightRect replaces it on
     * the next layout or draw whenever a guide view with a nonzero size is set.
     */
    public void setGuideRect(Rect targetRect, boolean fullWindow) {
        highlightRect.set(targetRect);
        if (!fullWindow) {
            Resources resources = context.getResources();
            statusBarHeight = getDimenByName(resources, "status_bar_height");
        }
        highlightRect.top -= statusBarHeight;
        highlightRect.bottom -= statusBarHeight;
        requestLayout();
    }

    private int getDimenByName(Resources resources, String name) {
        int height = 0;
        int resourceId = resources.getIdentifier(name, "dimen", "android");
        if (resourceId > 0) {
            height = resources.getDimensionPixelSize(resourceId);
        }
        return height;
    }

    private boolean updateHighlightRect() {
        if (guideView == null) {
            return false;
        }
        int width = guideView.getMeasuredWidth();
        int height = guideView.getMeasuredHeight();
        // measure(0, 0) passes UNSPECIFIED specs of size 0, so a view that has not been laid out
        // reports its natural size. If that is still zero, the previous hole is kept and false is
        // returned.
        if (width == 0 || height == 0) {
            //先请求测量
            guideView.measure(0, 0);
            width = guideView.getMeasuredWidth();
            height = guideView.getMeasuredHeight();
            if (width == 0 || height == 0){
                Logger.log("GuideView", "calculate W & H NONE");
                return false;
            }
        }

        Logger.log("GuideView", "calculate W & H");

        guideView.getLocationInWindow(location);

        // Window position widened by the margins and moved up by the status bar, e.g. location
        // (40, 300), size 100x50, status bar 60 and margins 10 give (30, 230, 150, 300).
        highlightRect.set(
                location[0]-marginLeft,
                location[1] - statusBarHeight - marginTop,
                location[0] + width + marginRight,
                location[1] - statusBarHeight + height + marginBottom);

        return true;
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        // Only a plain colour background is used, as the overlay colour. super is not called for
        // any drawable, so this view gets no ordinary background.
        if (background instanceof ColorDrawable) {
            this.overlayColor = ((ColorDrawable) background).getColor();
            this.overlayColorSet = true;
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        this.overlayColor = color;
        this.overlayColorSet = true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        updateHighlightRect();
        if (highlightRect.width() == 0) {
            super.dispatchDraw(canvas);
            return;
        }
        int highlightWidth = highlightRect.width();
        int highlightHeight = highlightRect.height();

        // The radius fits the shorter side, e.g. a 120x80 hole gives 40. The hole circle is
        // borderWidth smaller, so with border 4 its radius is 36.
        int radius = Math.min(highlightWidth, highlightHeight) / 2;
        clipPath.reset();
        if (shapeType == 0){ // 圆形
            clipPath.addCircle(
                    highlightRect.left + highlightWidth / 2,
                    highlightRect.top + highlightHeight / 2,
                    radius - borderWidth, Path.Direction.CW);
        }else{
            clipPath.addRoundRect(
                    new RectF(
                            highlightRect.left + borderWidth,
                            highlightRect.top + borderWidth,
                            highlightRect.right - borderWidth,
                            highlightRect.bottom - borderWidth),
                    5, 5, Path.Direction.CW);
        }

        // Clipping out the hole means the overlay, the border and the children drawn by super are
        // all painted only outside it. The full-size border shape therefore shows as a band
        // borderWidth wide, from 36 to 40 in the example above.
        canvas.clipPath(clipPath, Region.Op.DIFFERENCE);
        canvas.drawColor(overlayColor);

        if (drawBorder && borderWidth > 0) {
            //画边框
            paint.setColor(borderColor);
            if (shapeType == 0) {
                canvas.drawCircle(
                        highlightRect.left + highlightWidth / 2,
                        highlightRect.top + highlightHeight / 2,
                        radius, paint);
            } else {
                canvas.drawRoundRect(new RectF(highlightRect), 5.0f, 5.0f, paint);
            }

        }
        super.dispatchDraw(canvas);
    }

}
