/*
 * Frame holding the auto-playing player that keeps itself square to one side and turns horizontal
 * swipes into track changes. Attributes choose whether height follows width and name an optional
 * mask view and hint text child, found after inflation. onInterceptTouchEvent records the down
 * point and takes over the gesture once the finger moves past the paging touch slop more sideways
 * than vertically. onTouchEvent then fades the mask in and shows the hint as the drag grows. On
 * release or cancel it sends a prev or next action to PlayerService when the drag reached
 * mMaxMove.
 */
package com.obtalin.component;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.support.v4.view.ViewConfigurationCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.service.PlayerService;
import com.obtalin.util.Util;

/**
 * 自动播放播放器容器
 * 处理左右滑动手势事件
 */
public class PlayerContainer extends FrameLayout {
    final static private String TAG = PlayerContainer.class.getSimpleName();
    /**
     * Raw screen coordinates of the last down event, shared by the intercept and touch handlers
     * and stored truncated to whole pixels.
     */
    private float downY;
    private float downX;
    /**
     * Set once a gesture counts as a sideways drag; while true, onInterceptTouchEvent returns true
     * and the rest of the gesture comes to this view instead of its children.
     */
    private boolean mIsDragged;
    private int mTouchSlop;
    private int mMinimumVelocity;
    //预期距离
    private float mMaxMove;
    //阈值
    private static final float MAX_XMOVE = 90;
    private static final int MIN_FLING_VELOCITY = 400;
    //以高或宽为准
    private boolean isHFW = true;
    private View mask;
    private TextView tvHint;
    /**
     * -1 means the attribute was not given; onFinishInflate only looks up ids greater than zero.
     */
    private int maskResId = -1;
    private int hintTextId = -1;

    /**
     * Built from code, no attributes are read: isHFW keeps its default true, no mask or hint is
     * looked up, and mTouchSlop and mMaxMove stay zero.
     */
    public PlayerContainer(Context context) {
        super(context);
    }

    public PlayerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHFW(context, attrs);
    }

    public PlayerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHFW(context, attrs);
    }

    /**
     * Reads the three styleable attributes and recycles the array, then derives the thresholds:
     * the paging touch slop from ViewConfiguration, and mMaxMove as MAX_XMOVE dp converted to
     * pixels.
     */
    private void initHFW(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PlayerContainer);
        isHFW = typedArray.getBoolean(R.styleable.PlayerContainer_playerHeightFollowWidth, true);
        maskResId = typedArray.getResourceId(R.styleable.PlayerContainer_playerMask, -1);
        hintTextId = typedArray.getResourceId(R.styleable.PlayerContainer_playerHint, -1);
        typedArray.recycle();

        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
        float density = context.getResources().getDisplayMetrics().density;
        mMinimumVelocity = (int) (MIN_FLING_VELOCITY * density);

        mMaxMove = Util.dip2px(context, MAX_XMOVE);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so the mask and hint are looked up here rather than
        // in the constructor.
        if (maskResId > 0) {
            mask = findViewById(maskResId);
        }
        if (hintTextId > 0) {
            tvHint = (TextView) findViewById(hintTextId);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces the other dimension to equal the given size exactly. Example: with isHFW true, a
        // 1080 px width spec gives a 1080 px EXACTLY height, which makes a square player.
        if (isHFW) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        } else {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        int action = e.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Down always passes through here first, so the drag flag and pressed look are
                // reset for each new gesture.
                downY = (int) e.getRawY();
                downX = (int) e.getRawX();
                mIsDragged = false;
                setPressed(true);
                //由于onTouchEvent总是返回true，所以这里设置可点击
                setClickable(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = e.getRawY();
                float moveX = e.getRawX();
                float xDiff = Math.abs(moveX - downX);
                float yDiff = Math.abs(moveY - downY);
                // Example: with a slop of 16, dx 20 and dy 5 start a drag, while dx 20 and dy 30
                // do not, and the gesture stays with the children.
                if ((xDiff > mTouchSlop) && (xDiff > yDiff)) {
                    mIsDragged = true;
                    setPressed(false);
                    setClickable(false);
                }
                break;
        }

        // The base result is ignored; only the drag flag decides interception.
        super.onInterceptTouchEvent(e);
        return mIsDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Base handling runs first for the press and click state, and returning true at the end
        // keeps this view receiving the whole gesture.
        super.onTouchEvent(event);
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only downX is reset here; downY keeps the value recorded in
                // onInterceptTouchEvent.
                downX = (int) event.getRawX();
                break;
            /**
             * 用户手指松开，检测移动距离，触发歌曲切换
             */
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Release and cancel both clear the mask and hint, and both can trigger a track
                // change.
                if (mask != null) {
                    mask.setAlpha(0);
                }
                if (tvHint != null) {
                    tvHint.setVisibility(GONE);
                }
                // The raw X distance from down to release. With mMaxMove 270, -300 sends "next" and
                // +300 sends "prev".
                float xDistance = event.getRawX() - downX;
                if (Math.abs(xDistance) >= mMaxMove) {
                    Intent intent = new Intent(getContext(), PlayerService.class);
                    if (xDistance > 0) { // right
                        intent.setAction("prev");
                    } else { // left
                        intent.setAction("next");
                    }
                    // The action string is the only data PlayerService receives about the swipe.
                    getContext().startService(intent);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float moveY = event.getRawY();
                float moveX = event.getRawX();
                float xDiff = Math.abs(moveX - downX);
                float yDiff = Math.abs(moveY - downY);
                // The same drag test as the intercept, for gestures this view handles itself.
                if ((!mIsDragged) && (xDiff > mTouchSlop) && (xDiff > yDiff)) {
                    mIsDragged = true;
                    setPressed(false);
                    setClickable(false);
                }
                if (mask != null) {
                    // Mask alpha grows with the sideways distance and reaches 1 at mMaxMove; with
                    // mMaxMove 270, a 135 px drag gives 0.5.
                    mask.setAlpha(xDiff / mMaxMove);
                }
                if (tvHint != null) {
                    // The hint shows only once a release would switch the track, and its text
                    // follows the side the finger is currently on.
                    if (xDiff >= mMaxMove) {
                        tvHint.setVisibility(VISIBLE);
                        if (moveX - downX > 0) { // right
                            tvHint.setText(R.string.release_to_pre);
                        } else { // left
                            tvHint.setText(R.string.release_to_next);
                        }
                    } else {
                        tvHint.setVisibility(GONE);
                    }
                }
                break;

        }
        return true;
    }
}
