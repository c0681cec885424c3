/*
 * Gives an image view a pressed look: on touch-down its drawable gets a multiply color filter and
 * partial alpha, on touch-up or cancel both are cleared, and every event then goes on to the
 * normal ImageView handling.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.obtalin.R;

/**
 * 支持点击效果ImageView,原理是通过检测Touch来改变Bitmap的颜色值及alpha值
 */
public class EffectImageView extends ImageView
{
    private static final String TAG = EffectImageView.class.getSimpleName();
    private PorterDuffColorFilter mFilter;

    public EffectImageView(Context context)
    {
        this(context, null);
    }

    public EffectImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public EffectImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Multiply mode combines each image pixel with the resource color, tinting the image while
        // it is pressed.
        mFilter = new PorterDuffColorFilter(context.getResources().getColor(
                R.color.defined_black), PorterDuff.Mode.MULTIPLY);
        // Being clickable makes the base onTouchEvent claim the touch-down, so the later up or
        // cancel event reaches this view and the effect gets cleared.
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int action = event.getAction();
        Drawable drawable = getDrawable();

        if (drawable == null)
        {
            return super.onTouchEvent(event);
        }

        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                drawable.setColorFilter(mFilter);
                // 188 of 255 leaves the image about 74% opaque while pressed.
                drawable.setAlpha(188);
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                drawable.setColorFilter(null);
                drawable.setAlpha(255);
        }

        return super.onTouchEvent(event);
    }
}
