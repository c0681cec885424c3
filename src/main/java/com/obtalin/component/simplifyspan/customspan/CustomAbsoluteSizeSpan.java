package com.obtalin.component.simplifyspan.customspan;

import android.graphics.Rect;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;
import android.widget.TextView;

/**
 * 自定义绝对大小(dp)的{@link android.text.Spanned}
 * 提供textview中不同大小的文字对齐调整
 * {@link android.text.SpannableString}}
 */
public class CustomAbsoluteSizeSpan extends AbsoluteSizeSpan {

    // 不同大小的字符串的位置调整：1 底部对齐，2 居中对齐，3 不调整
    private int alignment;
    // spanned依托的textview
    private TextView textView;
    // spanned指定的字符串
    private String spanText;
    // 外部的文本
    private String hostText;

    // 这里的两个变量，并不是线程安全的，但是在onDraw的时候进行调用的
    // 存放有文本在绘制的时候最近边界值
    private Rect spanBounds;
    // 父view中文本在绘制的时候最近边界值
    private Rect hostBounds;
    // 基线偏移量
    private int baselineShift;

    /**
     * 构造函数
     *
     * @param hostText textView主要的文本
     * @param spanText span指定的字符串
     * @param size 文本的大小(dp)
     * @param textView 依托于的textView
     * @param alignment 文本的对齐方式
     */
    public CustomAbsoluteSizeSpan(String hostText, String spanText, int size, TextView textView, int alignment) {
        // true makes the size count in dip rather than pixels.
        super(size, true);
        this.spanBounds = new Rect();
        this.hostBounds = new Rect();
        this.spanText = spanText;
        this.textView = textView;
        this.alignment = alignment;
        this.hostText = hostText;
    }

    /**
     * 绘制更新的时候的处理
     * @param textPaint
     */
    @Override
    public void updateDrawState(TextPaint textPaint) {
        // The span's own size is applied first, so the bounds measured below are at the span's
        // size.
        super.updateDrawState(textPaint);

        // 不需要调整
        if (alignment == 3) return;

        // 先获取宿主文本的边界
        this.textView.getPaint().getTextBounds(hostText,0, hostText.length(), hostBounds);

        // span文本在绘制时的边界
        textPaint.getTextBounds(spanText, 0, spanText.length(), spanBounds);

        // Example for bottom alignment: diff 2 gives -2, so the baseline drops 2 px; centered with
        // host height 30, span height 20 gives 15 - 10 - 2 = 3.
        int hostHeight = hostBounds.height();

        // 需要注意文本绘制的偏移量
        int diff = hostBounds.bottom - spanBounds.bottom;

        switch (alignment) {
            case 1:
                // 底部对齐
                baselineShift = -diff;
                break;
            case 2:
                // 居中对齐
                baselineShift = (hostHeight/2 - spanBounds.height()/2) - diff;
                break;
            // Other values keep whatever shift was computed last.
            default:
                break;
        }

        // 基线上移 baselineShift
        textPaint.baselineShift -= baselineShift;
    }

    /**
     * 测量更新时的处理
     *
     * @param paint
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        super.updateMeasureState(paint);
        // Uses the shift stored by the latest draw pass; it is 0 until the first draw, and stays 0
        // for alignment 3.
        paint.baselineShift -= baselineShift;
    }
}
