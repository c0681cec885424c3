/*
 * Builds the face panel from the app's face list, with one seven-column grid for each face page,
 * placed in a ViewPager. Button clicks toggle the panel's visibility or trigger the chat's send
 * button. A tap on a grid cell either sends a delete key to the input field or inserts the face's
 * span at the cursor. The constructor wires all the listeners, so every id it looks up must be
 * inside root. release detaches the pager adapter.
 */
package com.obtalin.im.emoji;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.SimplePagerAdapter;
import com.obtalin.im.adapter.FaceAdapter;
import com.obtalin.im.model.FaceInfo;
import com.obtalin.im.model.FaceList;
import com.obtalin.im.utils.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The face panel under an input field (the ids of input_layout): the face button shows or hides
 * it, the keyboard button hides it, a face goes into the field at the cursor, and the panel's
 * send button sends like the field's own.
 */
public class EmojiPanel implements View.OnClickListener, AdapterView.OnItemClickListener {
    private final Activity activity;
    private final View root;
    private final View emojiLayout;
    private final EditText inputField;
    private final ViewPager pager;
    private final int faceWidth;
    private final int faceHeight;

    public EmojiPanel(Activity activity, View root, View emojiLayout) {
        this.activity = activity;
        this.root = root;
        this.emojiLayout = emojiLayout;
        inputField = (EditText) root.findViewById(R.id.inputField);
        pager = (ViewPager) root.findViewById(R.id.chat_vpFace);
        // Dimensions come out in pixels and are truncated to int; they size the face spans
        // inserted into the text.
        faceWidth = (int) activity.getResources().getDimension(R.dimen.cxFace);
        faceHeight = (int) activity.getResources().getDimension(R.dimen.cyFace);
        FaceList faces = AppData.getInstance().getClientData().getFaceList();
        List<View> pages = new ArrayList<>();
        for (int i = 0; i < faces.getPageCount(); i++) {
            GridView page = new GridView(activity);
            // With FaceList's default of 21 cells per page, seven columns make three rows.
            page.setNumColumns(7);
            page.setAdapter(new FaceAdapter(activity, faces.getFacePage(i)));
            page.setOnItemClickListener(this);
            pages.add(page);
        }
        pager.setAdapter(new SimplePagerAdapter(pages));
        root.findViewById(R.id.emojiBtn).setOnClickListener(this);
        root.findViewById(R.id.chat_change_keyboard_btn).setOnClickListener(this);
        root.findViewById(R.id.chat_send_emoji_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emojiBtn:
                // A visible panel hides, and any other state, gone or invisible, shows it.
                if (emojiLayout.getVisibility() == View.VISIBLE) {
                    hidePanel();
                } else {
                    showPanel();
                }
                break;
            case R.id.chat_change_keyboard_btn:
                hidePanel();
                break;
            case R.id.chat_send_emoji_btn:
                // Sending goes through the send button's own click handling rather than being done
                // here.
                root.findViewById(R.id.live_chat_send_msg).performClick();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FaceInfo face = (FaceInfo) parent.getItemAtPosition(position);
        // The last cell of each page is the delete entry that FaceList.getFacePage adds.
        if (face.m_nResId == R.drawable.delete_button_drawable) {
            // A simulated DEL key-down makes the field delete as the keyboard's delete key would.
            inputField.onKeyDown(KeyEvent.KEYCODE_DEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            return;
        }
        SpannableString span = TextUtils.getSysFace(activity, face, faceWidth, faceHeight);
        // A null span means the face could not be turned into text, so nothing is inserted.
        if (span != null) {
            // The face is inserted at the selection start, so any selected text stays in place.
            inputField.getText().insert(inputField.getSelectionStart(), span);
        }
    }

    /** Back to the first page of faces. */
    public void resetPanel() {
        pager.setCurrentItem(0, false);
    }

    public void showPanel() {
        emojiLayout.setVisibility(View.VISIBLE);
    }

    public void hidePanel() {
        emojiLayout.setVisibility(View.GONE);
    }

    public void release() {
        pager.setAdapter(null);
    }
}
