/*
 * Renders chat message text into TextViews, turning face codes into inline image spans and
 * [image]url[/image] tags into separate ImageViews. One eagerly created instance holds the face
 * list, the face sizes in pixels and a scratch Content list. Each renderer fills that list through
 * QQUtils.createMsgContent, converts it with getSpanStrBuilder and then clears it.
 * replaceFaceIfContain first splits out the image tags with createViewIfContainPic, which renders
 * its own text segments through the same scratch list, and only then parses the message text.
 */
package com.obtalin.im.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.im.model.Content;
import com.obtalin.im.model.ContentType;
import com.obtalin.im.model.FaceInfo;
import com.obtalin.im.model.FaceList;

import java.util.ArrayList;
import java.util.List;

public class TextUtils {

    /**
     * Images are cached on disk only, not in memory. A placeholder shows while loading, and an
     * error drawable shows for an empty URL or a failed load.
     */
    private DisplayImageOptions options = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.im_image_default) 
            .showImageForEmptyUri(R.drawable.im_image_load_error)
            .showImageOnFail(R.drawable.im_image_load_error)
            .resetViewBeforeLoading(false)
            .cacheInMemory(false)
            .cacheOnDisk(true)
            .build();

    private FaceList   m_faceList;                     // 表情列表
    private int m_cxFace;
    private int m_cyFace;
    private int mSmall_cxFace;
    private int mSmall_cyFace;
    /**
     * A shared scratch buffer that every rendering call reuses and clears after use, so calls must
     * not interleave, for example from two threads.
     */
    private List<Content> mContents;

    /**
     * Built when the class is first initialized, so the context, face list and dimensions read by
     * the constructor are captured at that moment.
     */
    private static TextUtils mInstance = new TextUtils();

    private TextUtils() {
        super();
        Context _context = AppApplication.getContext();
        m_faceList = AppData.getInstance().getClientData().getFaceList();
        // The regular and small face sizes come from dimension resources already converted to
        // pixels, and they become the bounds of each face drawable.
        m_cxFace = _context.getResources().getDimensionPixelSize(R.dimen.cxFace);
        m_cyFace = _context.getResources().getDimensionPixelSize(R.dimen.cyFace);
        mSmall_cxFace = _context.getResources().getDimensionPixelSize(R.dimen.small_cxFace);
        mSmall_cyFace = _context.getResources().getDimensionPixelSize(R.dimen.small_cyFace);
        mContents = new ArrayList<Content>();
    }

    public static TextUtils getInstance() {
        return mInstance;
    }

    /**
     * 给TextView设置内容，如果有表情则替换
     */
    public void replaceFaceIfContain(String text, TextView textView, LinearLayout multiLayout) {
        replaceFaceIfContain(text,textView,multiLayout,m_cxFace,m_cyFace);
    }
    public void replaceSmallFaceIfContain(String text, TextView textView, LinearLayout multiLayout) {
        replaceFaceIfContain(text,textView,multiLayout,mSmall_cxFace,mSmall_cyFace);
    }
    /**
     * 给TextView设置内容，如果有表情则替换
     * 
     * @param cx 表情宽度
     * @param cy 表情高度
     */
    public void replaceFaceIfContain(String text, TextView textView, LinearLayout multiLayout, int cx, int cy) {
        List<Content> arrContent = mContents;
        StringBuffer sb = new StringBuffer(text);
        // This must run before createMsgContent fills the scratch list, because it renders text
        // segments through getSpanStrBuilder, which uses and clears that same list.
        boolean hasPic = createViewIfContainPic(text, multiLayout, sb);
        if (multiLayout != null) {
            if (hasPic) {
                textView.setVisibility(View.GONE);
                multiLayout.setVisibility(View.VISIBLE);
            } else {
                multiLayout.setVisibility(View.GONE);
                textView.setVisibility(View.VISIBLE);
            }
        } else {
            // Without a layout, sb has the image tags replaced by a placeholder string, so the
            // text view shows the placeholder. With a layout, the original text is still parsed
            // and set, even when the text view is hidden.
            text = sb.toString();
        }
        QQUtils.createMsgContent(text, arrContent);
        SpannableStringBuilder strContent = getSpanStrBuilder(arrContent,cx,cy);
        textView.setText(strContent);
        arrContent.clear();
    }

    public SpannableStringBuilder getSpanStrBuilder(String text) {
        List<Content> arrContent = mContents;
        QQUtils.createMsgContent(text, arrContent);
        SpannableStringBuilder strContent = getSpanStrBuilder(arrContent,m_cxFace,m_cyFace);
        arrContent.clear();
        return strContent;
    }
    
    public SpannableStringBuilder getSmallSpanStrBuilder(String text) {
        List<Content> arrContent = mContents;
        QQUtils.createMsgContent(text, arrContent);
        SpannableStringBuilder strContent = getSpanStrBuilder(arrContent,mSmall_cxFace,mSmall_cyFace);
        arrContent.clear();
        return strContent;
    }

    /**
     * 如果 包含pic 词， 则处理[image]url[ / image]， 处理完成后 包含pic 的视图上显示
     * 
     * @param multiLayout if multiLayout is null, not create view
     */
    public boolean createViewIfContainPic(String text, LinearLayout multiLayout, StringBuffer out) {
        int textLength = text.length();
        int lastPos = 0;

        boolean hasPic = false;
        if (multiLayout != null) {
            if (multiLayout.getChildCount() > 0) {
                multiLayout.removeAllViews();
            }
        }
        while (lastPos < textLength) {
            // Example with a layout: for "ab[image]x.png[/image]cd", pos1 is 2 and pos2 is 14.
            // "ab" becomes a text view and the URL is substring(9, 14) = "x.png". lastPos then
            // moves to 22, and "cd" is added after the loop.
            final int pos1 = out.indexOf("[image]", lastPos);
            if (pos1 < 0) {
                break;
            }
            final int pos2 = out.indexOf("[/image]", pos1);
            if (pos2 < 0) {
                // An opening tag with no closing tag ends the scan, and everything from there on
                // is left as ordinary text.
                break;
            }
            if (multiLayout == null) {
                String replaceStr = AppApplication.getContext().getString(R.string.picture_by_string);
                // 8 is the length of "[/image]", so the whole tag pair is replaced, URL included.
                // Scanning resumes right after the inserted placeholder.
                out.replace(pos1, pos2 + 8, replaceStr);
                lastPos = pos1 + replaceStr.length();
            } else {
                // add text view
                if (pos1 > lastPos) {
                    String str = out.substring(lastPos, pos1);

                    TextView tv = getTextView(multiLayout.getContext());
                    tv.setText(getSpanStrBuilder(str));
                    multiLayout.addView(tv, getLp());
                }
                // add imageview
                ImageView iv = new ImageView(multiLayout.getContext());
                // 7 skips "[image]", which leaves only the URL between the tags. The loader then
                // fills the view asynchronously using the shared options.
                ImageLoader.getInstance().displayImage(out.substring(pos1 + 7, pos2), iv, options);
                multiLayout.addView(iv, getLp());
                lastPos = pos2 + 8;
            }
            hasPic = true;
        }

        // Trailing text is added only when at least one picture was found. With no picture the
        // layout stays empty, and the caller shows the plain text view instead.
        if (multiLayout != null && hasPic) {
            if (lastPos < textLength) {
                String lastText = out.substring(lastPos);
                TextView tv = getTextView(multiLayout.getContext());
                tv.setText(getSpanStrBuilder(lastText));
                multiLayout.addView(tv, getLp());
            }
        }
        return hasPic;
    }

    private TextView getTextView(Context context) {
        TextView tv = new TextView(context);
        Resources res = context.getResources();
        tv.setTextColor(res.getColor(R.color.black));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(com.obtalin.R.dimen.middle_font));
        return tv;
    }

    private LayoutParams getLp() {
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.TOP | Gravity.RIGHT;

        // The margin dimension is truncated to whole pixels and used for both the top and bottom
        // margins of each child.
        int topMarginBottom = (int) (AppApplication.getContext()).getResources().getDimension(R.dimen.im_chat_pic_margin);
        lp.topMargin = topMarginBottom;
        lp.bottomMargin = topMarginBottom;
        return lp;
    }

    public SpannableStringBuilder getSpanStrBuilder(List<Content> arrContent, int cx, int cy) {
        SpannableStringBuilder strContent = null;
        // A null list yields null rather than an empty builder. Null entries are skipped, and
        // content types other than text and face add nothing.
        if (arrContent == null) {
            return strContent;
        }

        strContent = new SpannableStringBuilder();
        for (int i = 0; i < arrContent.size(); i++) {
            Content contentObj = arrContent.get(i);
            if (contentObj == null) {
                continue;
            }
            if (contentObj.m_nType == ContentType.CONTENT_TYPE_TEXT) {
                strContent.append(contentObj.m_strText);
            } else if (contentObj.m_nType == ContentType.CONTENT_TYPE_FACE) {
                FaceInfo face = m_faceList.getFaceInfoById(contentObj.m_nFaceId);
                SpannableString spanStr = getSysFace(AppApplication.getContext(),face, cx, cy);
                // A null span falls back to the face's tip text, or to an empty string when the
                // lookup found no face.
                if(spanStr!=null)
                    strContent.append(spanStr);
                else
                    strContent.append(face!=null?face.m_strTip:"");
            }
        }
        return strContent;
    }

    public static SpannableString getSysFace(Context context, FaceInfo faceInfo, int cx, int cy) {
        SpannableString spanStr = null;
        if(context==null || faceInfo==null)
            return spanStr;

        // A negative id or a resource id of 0 yields the bare tip text with no image.
        if(faceInfo.m_nId<0 || faceInfo.m_nResId==0) { // 表情异常
            spanStr = new SpannableString(faceInfo.m_strTip);
            return spanStr;
        }
        // Example: the tip "smile" becomes "[smile]", and the image span covers all seven
        // characters. Copying the text therefore gives the bracketed code, while the view shows
        // the picture.
        StringBuffer sb = new StringBuffer("[");
        sb.append(faceInfo.m_strTip).append("]");
        String str = sb.toString();
        Drawable drawable = context.getResources().getDrawable(faceInfo.m_nResId);
        // This scales the drawable to cx by cy pixels whatever its intrinsic size; ALIGN_BOTTOM on
        // the next line puts its bottom on the line's bottom.
        drawable.setBounds(0, 0, cx, cy);// 这里设置图片的大小
        ImageSpan imgSpan = new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BOTTOM);
        spanStr = new SpannableString(str);
        spanStr.setSpan(imgSpan, 0, str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spanStr;
    }
}
