/*
 * Scans the text from left to right for "[...]" pairs whose inner text is a known face tip, and
 * appends text and face elements to the caller's list in their order.
 */
package com.obtalin.im.utils;

import com.obtalin.AppData;
import com.obtalin.im.model.Content;
import com.obtalin.im.model.ContentType;
import com.obtalin.im.model.FaceInfo;

import java.util.List;

/**
 * Splits a message text into its elements: a face stands in the text as "[tip]" (TextUtils.getSysFace
 * writes it so), everything else is text.
 */
public class QQUtils {

    public static void createMsgContent(String text, List<Content> arrContent) {
        if (text == null) {
            return;
        }
        int start = 0;
        int open = text.indexOf('[');
        while (open >= 0) {
            // A '[' with no ']' after it ends the scan, and the rest of the text stays text.
            int close = text.indexOf(']', open);
            if (close < 0) {
                break;
            }
            FaceInfo face = AppData.getInstance().getClientData().getFaceList()
                    .getFaceInfoByTip(text.substring(open + 1, close));
            if (face == null) {
                // An unknown tip stays as text, and the scan retries from the next '['. So
                // "[a[smile]", where "smile" is a known tip, gives the text "[a" and then the
                // smile face.
                open = text.indexOf('[', open + 1);
                continue;
            }
            addText(text.substring(start, open), arrContent);
            Content content = new Content();
            content.m_nType = ContentType.CONTENT_TYPE_FACE;
            content.m_nFaceId = face.m_nId;
            arrContent.add(content);
            start = close + 1;
            open = text.indexOf('[', start);
        }
        // Empty pieces, such as the gap between two adjacent faces, are not added.
        addText(text.substring(start), arrContent);
    }

    private static void addText(String text, List<Content> arrContent) {
        if (text.length() > 0) {
            Content content = new Content();
            content.m_nType = ContentType.CONTENT_TYPE_TEXT;
            content.m_strText = text;
            arrContent.add(content);
        }
    }
}
