/*
 * Shows comment texts that fly right to left across the view on horizontal tracks. The number of
 * tracks comes from the view height divided by one text's height plus the bottom margin. Free
 * tracks are kept in a list, and a per-track count records how many texts are still flying there;
 * a track returns to the list when its count reaches zero. Finished TextViews are held by weak
 * reference for reuse. Turning barrage off or calling trash clears this state and cancels the
 * running animations.
 */
package com.obtalin.component;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.im.utils.TextUtils;
import com.utils.LogUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

public class BarrageView extends FrameLayout{
    private static final String TAG = BarrageView.class.getSimpleName();
    /**
     * Longest flight in milliseconds; a text as wide as the view takes the full 8000, and a very
     * narrow one takes nearer 4000.
     */
    private static final int FLY_TIME = 8000;
    private LinkedList<WeakReference<TextView>> mCacheTexts;
    private ArrayList<Integer> mFreeLineList;
    private SparseArray<Integer> mCountList;
    private SparseArray<TextView> mTextByLine;

    private int mMaginBottom;
    private boolean mIsFirst = true;
    private boolean mIsTrash = false;
    private volatile boolean mIsBarrageOn;
    private int mColumn = 5;

    private ArrayList<ObjectAnimator> mAnimators;


    public BarrageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BarrageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarrageView(Context context) {
        super(context);
        init();
    }

    private void init() {
        mCacheTexts = new LinkedList<WeakReference<TextView>>();

        // 保存可用的行数
        mFreeLineList = new ArrayList<Integer>();

        // 记录放置在第几行的弹幕数量
        mCountList = new SparseArray<Integer>();

        // 保存第几行的弹幕
        mTextByLine = new SparseArray<TextView>();

        // 每条弹幕的间距
        mMaginBottom = (int) getResources().getDimension(R.dimen.barrage_margin_bottom);
        mIsBarrageOn = Configure.ins().isBarrageSwitchOn();
        mAnimators = new ArrayList<ObjectAnimator>();
    }

    public void switchBarrage(){
        //取反
        setIsBarrageOn(!mIsBarrageOn);
    }

    public int getColumn(){
        return mColumn;
    }

    /**
     * Each switch wipes tracks, counts, cache and animations and removes the views, then stores
     * the new setting in Configure.
     */
    public void setIsBarrageOn(boolean isBarrageOn){
        mIsBarrageOn = isBarrageOn;
        clear();

        removeAllViews();

        if(!mIsBarrageOn) {
            mIsFirst = true;
            setVisibility(GONE);
        }else{
            setVisibility(VISIBLE);
        }

        Configure.ins().setBarrageSwitchOn(isBarrageOn);
    }

    public void addBarrage(String text){
        // Nothing is shown while off or before the view has been measured, since the track layout
        // comes from the measured height.
        if(!mIsBarrageOn || getMeasuredHeight() <= 0){
            return;
        }
        TextView textView = null;

        // Takes cached views until it finds one that has not been collected; collected entries are
        // dropped on the way.
        while(!(mCacheTexts.isEmpty())){
            WeakReference<TextView> rf = mCacheTexts.poll();
            textView = rf.get();
            if(textView != null){
                break;
            }
        }
        FrameLayout.LayoutParams params;
        if(textView == null){
            textView = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.barrage_textview, null);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        }else{
            // A reused view keeps its old layout params; only topMargin is rewritten below.
            params = (FrameLayout.LayoutParams) textView.getLayoutParams();
            textView.clearAnimation();
        }
        TextUtils.getInstance().replaceSmallFaceIfContain(text, textView, null);
        textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        ViewHelper.setTranslationX(textView, 0);
        final int textWidth = textView.getMeasuredWidth();
        final int textHeight = textView.getMeasuredHeight();
        // 每行高度
        final int lineHeight = textHeight + mMaginBottom;
        // Example: height 520, text height 40 and margin 10 give lineHeight 50, 10 tracks, and
        // offsetTop (520 - 500) / 2 = 10, which centres the tracks vertically.
        final int col = getMeasuredHeight() / lineHeight;
        mColumn = col;
        final int offsetTop = (getMeasuredHeight() - col * lineHeight) / 2;

        // 第一条弹幕
        synchronized (mFreeLineList) {
            // The track list is filled once after each clear, using the track count of that first
            // text.
            if (mIsFirst) {
                // 可有的放置的弹幕
                for (int i = 0; i < col; i++) {
                    mFreeLineList.add(i);
                }
                mIsFirst = false;
                LogUtils.d(TAG, "mIsFirst init:");
            }
        }

        int line = -1;

        // 如果可用的轨道的数量为0，此时则需要寻找 TextView的最右侧 < 最远TextView 的轨道
        if (mFreeLineList.size() > 0) {
            synchronized (mFreeLineList) {
                int k = mFreeLineList.size();
                // A random free track is taken and removed from the list, so while a free track
                // exists no text joins a busy one.
                int index = (int) (Math.random() * k);
                if (k > 0) {
                    line = mFreeLineList.remove(index);
                }
            }
        }

        // 找到弹幕位移最小的轨道
        if (line < 0) {
            line = 0;
            synchronized (mTextByLine) {
                int size = mTextByLine.size();
                TextView tv = mTextByLine.valueAt(0), tempTV;
                for (int i = 1; i < size; i++) {
                    tempTV = mTextByLine.valueAt(i);
                    if (ViewHelper.getTranslationX(tv) > ViewHelper.getTranslationX(tempTV)) {
                        tv = tempTV;
                        line = i;
                    }
                }
            }
        }

        // 第几行增加了弹幕
        synchronized (mCountList) {
            int count = mCountList.get(line, 0) + 1;
            mCountList.put(line, count);
        }
        // 设置在第几行 通过行计量哪里 + 当前行 * 上下间隔
        params.topMargin = offsetTop + (lineHeight * line);

        int parentWidth = getMeasuredWidth();
        addView(textView, params);

        // Starts just past the right edge and ends once the text is fully past the left edge.
        ObjectAnimator animator = ObjectAnimator.ofFloat(
                textView, "translationX", parentWidth, -textWidth
        );
        final float widthRatio = ((float)textWidth / (float)parentWidth);
        final float durationScale = (float) Math.sqrt(widthRatio);
        // Duration is 4000 * sqrt(textWidth / parentWidth) + 4000; a 250 px text in a 1000 px view
        // gives 4000 * 0.5 + 4000 = 6000 ms.
        animator.setDuration((int) (FLY_TIME / 2 * durationScale) + (FLY_TIME / 2));
        mAnimators.add(animator);

        final TextView view = textView;
        view.setTag(line);

        synchronized (mTextByLine) {
            mTextByLine.put(line, view);
        }

        animator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                removeView(view);
                mAnimators.remove(arg0);
                // After trash, or while off, finished views are neither cached nor used to free
                // tracks.
                if(mIsTrash || !mIsBarrageOn){
                    return;
                }
                WeakReference<TextView> wr = new WeakReference<TextView>(view);
                mCacheTexts.offer(wr);
                // 最终需要删除跑马灯上的弹幕
                int line = (Integer) view.getTag();
                synchronized (mCountList) {
                    // Skips counts that were cleared after this text started, so a stale end does
                    // not touch new state.
                    if (mCountList.size() == 0
                            || mCountList.indexOfKey(line) < 0) {
                        return;
                    }
                    int count = mCountList.get(line) - 1;
                    mCountList.put(line, count);
                    if (count == 0) {
                        synchronized (mFreeLineList) {
                            mFreeLineList.add(line);
                        }
                    }
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0)
            {

            }
        });
        animator.start();
    }

    private void clear(){
        mCacheTexts.clear();
        mFreeLineList.clear();
        mCountList.clear();
        mTextByLine.clear();
        mIsFirst = true;
        // Each animator leaves the list before it is cancelled, so listeners that also remove from
        // the list do not disturb the loop.
        while(mAnimators.size() > 0){
            Animator animator = mAnimators.remove(0);
            animator.cancel();
        }
    }

    public void trash(){
        removeAllViews();
        // Sets the trash flag before clearing, so animation ends from here on skip recycling.
        mIsTrash = true;
        clear();
    }

}
