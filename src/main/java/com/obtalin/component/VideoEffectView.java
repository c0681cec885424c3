/*
 * A selectable effect tile. The constructor inflates a layout holding an effect image, a check
 * mark and a label. init decodes the effect's demo image, runs the effect config over it through
 * CGENativeLibrary, shows the filtered bitmap and sets the label from the effect's name value.
 * setChecked shows or hides the check mark.
 */
package com.obtalin.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.model.VideoEffectInfo;

import org.wysaid.nativePort.CGENativeLibrary;

public class VideoEffectView extends RelativeLayout {
    private ImageView mEffectImage;
    private ImageView mCheckedImage;
    private TextView mText;
    private boolean isChecked;

    public VideoEffectView(Context context) {
        this(context, null);
    }

    public VideoEffectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoEffectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        View.inflate(context, R.layout.view_video_effect, this);
        mEffectImage = (ImageView) findViewById(R.id.iv_image);
        mCheckedImage = (ImageView) findViewById(R.id.iv_checked);
        mText = (TextView) findViewById(R.id.tv_text);
    }

    public void init(VideoEffectInfo videoEffectInfo) {
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), videoEffectInfo.getResEffectDemoImage());
        // The same bitmap is displayed afterwards, so the filter is expected to write its result
        // back into it, at intensity 1.0.
        CGENativeLibrary.filterImage_MultipleEffectsWriteBack(bitmap, videoEffectInfo.getEffectConfig(), 1.0f);
        mEffectImage.setImageBitmap(bitmap);
        int strId = videoEffectInfo.getResEffectName();
        // A value above 100 is used as a string resource id. Any other value is shown as its
        // decimal digits.
        if (strId > 100) {
            mText.setText(strId);
        }else{
            mText.setText(""+strId);
        }
    }

    public void setChecked(boolean checked){
        // isChecked starts false, so only a real change touches the check mark's visibility.
        if (isChecked != checked){
            mCheckedImage.setVisibility(checked?VISIBLE:GONE);
            isChecked = checked;
        }
    }

}
