/*
 * Wires a chat input bar to a message send, with a toggle between the soft keyboard and a paged
 * emoji grid. The constructor hooks a keyboard-state helper and the root HoldLinearLayout's emoji
 * callbacks to this object, then builds the views: one GridView per face page, a ViewPager over
 * them and a row of dots. Typing passes through a text watcher that enforces the length cap and
 * enables or disables the send buttons. The keyboard open and close callbacks record the keyboard
 * state and height, which decide how inputEmojiSwitch behaves and how tall the emoji page becomes.
 * Subclasses supply doSendMessage.
 */
package com.obtalin.im.controller;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppData;
import com.obtalin.R;
import com.obtalin.adapter.SimplePagerAdapter;
import com.obtalin.component.HoldLinearLayout;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.controller.BaseController;
import com.obtalin.im.adapter.FaceAdapter;
import com.obtalin.im.model.FaceInfo;
import com.obtalin.im.model.FaceList;
import com.obtalin.im.utils.DrawableUtils;
import com.obtalin.im.utils.TextUtils;
import com.obtalin.manager.ActivityManager;
import com.obtalin.util.SoftKeyboardStateHelper;
import com.obtalin.util.TipHelper;
import com.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class InputController extends BaseController implements
        HoldLinearLayout.OnEmojiChangedListener,
        SoftKeyboardStateHelper.SoftKeyboardStateListener, ViewPager.OnPageChangeListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String TAG = InputController.class.getSimpleName();

    /**
     * Maximum number of characters the input field keeps; onTextChanged cuts any longer text back
     * to this length.
     */
    public static final int LIMITE_WORDS = 2000;
    /**
     * Columns in every emoji grid page; also divides the screen width to get a cell width and
     * divides the faces per page to get a row count.
     */
    public static final int FACE_COLUMNS = 7;
    private EditText mInputEdit;
    private Button mSendBtn;
    private ViewPager mVpEmojiFace;
    private FaceList m_faceList; // 表情栏列表
    /**
     * One indicator dot per face page, in page order, so a page index is also a dot index.
     */
    private ArrayList<ImageView> m_arrDotView;

    private Button mChangeKeyBtn;
    private Button mSendEmojiBtn;

    private int mFaceX; // 表情图片宽
    private int mFaceY; // 表情图片高

    /**
     * One GridView per face page, in page order; the pager adapter, the dot bar and the cell
     * sizing all work from this list.
     */
    private ArrayList<View> m_arrFacePageView;
    private View mEmojiPageLayout;

    private LinearLayout mDotBar;
    private ImageView mEmojiBtn;

    private HoldLinearLayout mRootView;

    private SoftKeyboardStateHelper mSoftKeyboardStateHelper;
    /**
     * Updated only by the keyboard open and close callbacks; inputEmojiSwitch reads it to decide
     * whether the keyboard must be hidden first.
     */
    private boolean mSoftKeyboardOpened = false;

    private Context mContext;

    /**
     * Set when switching from an open keyboard to emoji; onSoftKeyboardClosed consumes it once, so
     * that this close does not hide the emoji page.
     */
    private boolean mShouldShowEmojiView = false;
    /**
     * Last reported keyboard height in pixels; updateEmojiPageSize() raises it to the default
     * keyboard height when it is lower.
     */
    private int mKeyboardHeight;

    /**
     * Becomes true after the first sizing pass, after which showEmojiPage no longer applies the
     * default height.
     */
    private boolean mHasMeasure = false;

    /**
     * Called by onSendMessage only with non-empty text while a network is available; the field is
     * cleared right after it returns.
     */
    public abstract void doSendMessage(CharSequence content);

    /**
     * The view must be a HoldLinearLayout because it is cast to one. When it is null, no listener
     * or view is set up and all view fields stay null.
     */
    public InputController(View view) {
        super();
        mContext = AppApplication.getContext();
        if (view != null) {
            mRootView = (HoldLinearLayout) view;
            mSoftKeyboardStateHelper = new SoftKeyboardStateHelper(view.getRootView());
            mSoftKeyboardStateHelper.addSoftKeyboardStateListener(this);
            mRootView.setOnEmojiChangedListener(this);
            initView(view);
        }
    }

    private void initView(View view) {
        mVpEmojiFace = (ViewPager) view.findViewById(R.id.chat_vpFace);
        mEmojiPageLayout = view.findViewById(R.id.emoji_layout);
        mInputEdit = (EditText) view.findViewById(R.id.inputField);
        mDotBar = (LinearLayout) view.findViewById(R.id.chat_dotbar);
        mChangeKeyBtn = (Button) view.findViewById(R.id.chat_change_keyboard_btn);
        mSendEmojiBtn = (Button) view.findViewById(R.id.chat_send_emoji_btn);

        mSendBtn = (Button) view.findViewById(R.id.live_chat_send_msg);
        mSendBtn.setOnClickListener(this);

        int pressed_color = mContext.getResources().getColor(
                R.color.chat_btn_pressed_color);
        mChangeKeyBtn.setBackground(DrawableUtils.getStateListDrawable(
                Color.TRANSPARENT, pressed_color));

        mSendEmojiBtn.setBackground(DrawableUtils.getStateListDrawable(
                Color.TRANSPARENT, pressed_color));

        mEmojiBtn = (ImageView) view.findViewById(R.id.emojiBtn);
        mEmojiBtn.setOnClickListener(this);
        mChangeKeyBtn.setOnClickListener(this);
        mSendEmojiBtn.setOnClickListener(this);

        // On finger-up the keyboard is shown and the emoji icon is reset, so touching the text
        // always leaves emoji mode.
        mInputEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    showInputPanel();
                    mEmojiBtn.setImageResource(R.drawable.emoji_btn);
                    mRootView.setEnableEmojiToKeyboard();
                }
                // Returning false lets the EditText handle the touch as well, so it still places
                // the cursor.
                return false;
            }
        });

        // 手机输入窗口的文字监听器
        mInputEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i,
                                      int i2, int i3) {

                // A paste can push the text past the cap; the text is cut and the cursor kept near
                // the edit. Example: start 1995, inserted count 10 gives 2005, which is at least
                // 2000, so the cursor goes to 2000.
                if (charSequence.length() > LIMITE_WORDS) {
                    CharSequence newCharSequence = charSequence.subSequence(0,
                            LIMITE_WORDS);
                    // setText fires this watcher again; the shorter text then takes the else
                    // branch, so the send-button state is still updated.
                    mInputEdit.setText(newCharSequence);
                    if (i + i3 < LIMITE_WORDS) {
                        mInputEdit.setSelection(i + i3);
                    } else {
                        mInputEdit.setSelection(LIMITE_WORDS);
                    }
                } else {
                    textChanged(charSequence);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Forwards every change to the overridable afterTextChanged hook, together with
                // the field.
                InputController.this.afterTextChanged(editable, mInputEdit);
            }
        });
        mInputEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView textView, int actionId,
                                          KeyEvent keyEvent) {
                boolean ret = false;
                // Only the Send IME action is consumed; any other action returns false and is left
                // to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    onSendMessage();
                    ret = true;
                }

                return ret;
            }
        });
        // Runs after the listeners are set, so the initial textChanged call sees the fully wired
        // buttons.
        initFaceData();
    }

    public void setInputHint(String hint) {
        mInputEdit.setHint(hint);
    }

    private void initFaceData() {
        mFaceX = (int) mContext.getResources()
                .getDimension(R.dimen.cxFace);
        mFaceY = (int) mContext.getResources()
                .getDimension(R.dimen.cyFace);
        m_faceList = AppData.getInstance().getClientData().getFaceList();
        initFaceBar();
        // Brings the send buttons in line with whatever text the field starts with, which is
        // disabled when it is empty.
        textChanged(mInputEdit.getText());
    }

    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    /**
     * Hook called after every text change; the default does nothing.
     */
    public void afterTextChanged(Editable editable, EditText editText) {
    }

    /**
     * 表情栏初始化
     */
    private void initFaceBar() {
        // Builds one 7-column grid per face page. Each grid reports taps to onItemClick and gets a
        // transparent selector and background.
        m_arrFacePageView = new ArrayList<>();

        GridView m_gvFace;

        for (int j = 0; j < m_faceList.getPageCount(); ++j) {
            m_gvFace = new GridView(mContext);
            List<FaceInfo> list = m_faceList.getFacePage(j);
            FaceAdapter adapter = new FaceAdapter(mContext, list);
            m_gvFace.setAdapter(adapter);
            m_gvFace.setOnItemClickListener(this);
            m_gvFace.setNumColumns(FACE_COLUMNS);
            m_gvFace.setBackgroundColor(Color.TRANSPARENT);
            m_gvFace.setVerticalSpacing(1);
            m_gvFace.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            m_gvFace.setCacheColorHint(0);
            m_gvFace.setSelector(new ColorDrawable(Color.TRANSPARENT));
            m_gvFace.setLayoutParams(new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            m_gvFace.setGravity(Gravity.CENTER);
            m_arrFacePageView.add(m_gvFace);
        }
        LogUtils.d(TAG, " m_arrFacePageView:" + m_arrFacePageView.size());
        SimplePagerAdapter adapter = new SimplePagerAdapter(
                m_arrFacePageView);
        mVpEmojiFace.setAdapter(adapter);

        // mViewPager:Scrolled时的监听器
        mVpEmojiFace.addOnPageChangeListener(this);
        // Must follow the page loop, since the dot count comes from the number of page views.
        initDotBar();
    }

    /**
     * Sizes the emoji page to the measured keyboard height, never below the default keyboard
     * height resource, so a small reported height still leaves room for the grid.
     */
    void updateEmojiPageSize() {
        int defaultH = mContext.getResources().getDimensionPixelSize(R.dimen.default_keyboard_height);
        if (mKeyboardHeight < defaultH) {
            mKeyboardHeight = defaultH;
        }
        updateEmojiPageSize(mKeyboardHeight);
    }

    private void updateEmojiPageSize(int height) {
        ViewGroup.LayoutParams p = mEmojiPageLayout.getLayoutParams();
        p.height = height;
        mEmojiPageLayout.setLayoutParams(p);

        DisplayMetrics dm = new DisplayMetrics();
        ActivityManager.getInstance().currentActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);

        int cWidth = dm.widthPixels / FACE_COLUMNS;
        // Cell height is the space left under the input bar divided by the row count. Example:
        // height 600, bottom bar 100 and 21 faces per page give ceil(21/7)=3 rows, so 500/3=166.
        int cHeight = (int) ((height - mContext.getResources().getDimensionPixelSize(R.dimen.input_bottom_height)) / Math.ceil(m_faceList.m_nFaceCntOfOnePage * 1.0 / FACE_COLUMNS));
        for (View gridview : m_arrFacePageView) {
            FaceAdapter adapter = (FaceAdapter) ((AbsListView) gridview).getAdapter();
            // Each cell is 10 pixels shorter than its row share, which leaves room for the grid's
            // vertical spacing.
            adapter.setChildSize(cWidth, cHeight - 10);
        }
        // Marks sizing done so that showEmojiPage keeps this height instead of reapplying the
        // default.
        mHasMeasure = true;
    }

    /**
     * 初始化那几个点点
     */
    private void initDotBar() {
        m_arrDotView = new ArrayList<>();
        for (int i = 0; i < m_arrFacePageView.size(); i++) {
            ImageView imgView = new ImageView(mContext);
            imgView.setBackgroundResource(R.drawable.common_indicator_nor);
            LinearLayout.LayoutParams params_linear = new LinearLayout.LayoutParams(
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // 添加左边距
            params_linear.leftMargin = (int) mContext.getResources()
                    .getDimension(R.dimen.dotLeftMargin);
            params_linear.rightMargin = (int) mContext.getResources()
                    .getDimension(R.dimen.dotRightMargin);
            mDotBar.addView(imgView, params_linear);
            m_arrDotView.add(imgView);
        }
        // Guards against a face list with no pages; otherwise the first dot starts highlighted to
        // match page 0.
        if (m_arrDotView.size() > 0) {
            m_arrDotView.get(0).setBackgroundResource(
                    R.drawable.common_indicator_checked);
        }
    }


    /**
     * Focuses the field, shows the cursor and forces the soft keyboard open through SHOW_FORCED.
     */
    public void showInputPanel() {
        mInputEdit.requestFocus();
        mInputEdit.setCursorVisible(true);
        InputMethodManager inputMethodManager = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(mInputEdit,
                InputMethodManager.SHOW_FORCED);
    }

    public void hideInputPanel() {
        InputMethodManager imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the field's window token, so this has an effect only while the field is attached to
        // a window.
        imm.hideSoftInputFromWindow(mInputEdit.getWindowToken(),
                0);
    }

    public boolean isInInputMode() {
        return mSoftKeyboardOpened;
    }

    /**
     * If the emoji page is visible, switches back to the keyboard. Otherwise, an open keyboard is
     * hidden and the root layout is told to switch keyboard to emoji. With no keyboard open, the
     * emoji page is shown directly.
     */
    private void inputEmojiSwitch() {
        int visibility = mEmojiPageLayout.getVisibility();
        if (visibility == View.VISIBLE) {
            mRootView.setEnableEmojiToKeyboard();
            showInputPanel();
            mEmojiBtn.setImageResource(R.drawable.emoji_btn);
            LogUtils.d(TAG, "setEnableEmojiToKeyboard");
        } else {
            if (mSoftKeyboardOpened) {
                // Set before hiding, so that the close callback this causes leaves the emoji page
                // alone.
                mShouldShowEmojiView = true;
                hideInputPanel();
                mRootView.setEnableKeyboardToEmoji();
                LogUtils.d(TAG, "setEnableKeyboardToEmoji");
            } else {
                // Refreshes the send-button colours before the emoji page, with its own send
                // button, appears.
                textChanged(mInputEdit.getText());
                showEmojiPage();
                LogUtils.d(TAG, "showEmojiPage");
            }
            mEmojiBtn.setImageResource(R.drawable.keyboard_icon);
        }
    }

    /**
     * Null or empty text greys the emoji send button and disables the send button; any text
     * enables both.
     */
    public void textChanged(CharSequence charSequence) {
        if (charSequence == null || charSequence.length() == 0) {
            mSendEmojiBtn.setTextColor(mContext.getResources().getColor(
                    R.color.light_gray
            ));
            mSendBtn.setEnabled(false);
        } else {
            mSendBtn.setEnabled(true);
            mSendEmojiBtn.setTextColor(mContext.getResources().getColor(
                    R.color.orange
            ));
        }
    }

    //=================================================
    // HoldLinearLayout.OnEmojiChangedListener
    //=================================================

    @Override
    public void hideEmojiPage() {
        mEmojiPageLayout.setVisibility(View.GONE);
    }

    @Override
    public void showEmojiPage() {
        int h = (int) mContext.getResources().getDimension(R.dimen.default_keyboard_height);
        // Before any measurement the default keyboard height is used; later calls keep the last
        // size set.
        if (!mHasMeasure) updateEmojiPageSize(h);
        mEmojiPageLayout.setVisibility(View.VISIBLE);

    }


    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        mSoftKeyboardOpened = true;
        LogUtils.d(TAG, "onSoftKeyboardOpened");
        hideEmojiPage();
        mInputEdit.setCursorVisible(true);
        // The page is resized only when the keyboard height changes, which avoids relayout on
        // every reopen.
        if (keyboardHeightInPx != mKeyboardHeight) {
            mKeyboardHeight = keyboardHeightInPx;
            updateEmojiPageSize();
        }
    }

    @Override
    public void onSoftKeyboardClosed() {
        LogUtils.d(TAG, "onSoftKeyboardClosed");
        mSoftKeyboardOpened = false;
        // The flag is cleared here, so it skips hiding only for the single close that follows
        // inputEmojiSwitch.
        if (mShouldShowEmojiView) {
            mShouldShowEmojiView = false;
        } else {
            hideEmojiPage();
        }
        mInputEdit.setCursorVisible(false);
    }


    //===================================================
    // ViewPager.OnPageChangeListener
    //===================================================

    @Override
    public void onPageScrolled(int i, float v, int i1) {
    }

    @Override
    public void onPageSelected(int i) {
        mVpEmojiFace.setCurrentItem(i);
        // Marks only the dot at the selected index as checked and resets all the others.
        for (int j = 0; j < m_arrDotView.size(); j++) {
            if (i == j) {
                m_arrDotView.get(j).setBackgroundResource(
                        R.drawable.common_indicator_checked);
            } else {
                m_arrDotView.get(j).setBackgroundResource(
                        R.drawable.common_indicator_nor);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {
    }

    //==================================================
    // View.onClickListener

    @Override
    public void onClick(View view) {
        // Both toggle buttons share inputEmojiSwitch, and both send buttons share onSendMessage;
        // other ids are ignored.
        switch (view.getId()) {
            case R.id.emojiBtn:
            case R.id.chat_change_keyboard_btn:
                inputEmojiSwitch();
                break;
            case R.id.live_chat_send_msg:
            case R.id.chat_send_emoji_btn:
                onSendMessage();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        GridView gv = (GridView) adapter;
        FaceInfo faceInfo = (FaceInfo) gv.getItemAtPosition(position);
        // The delete face acts like the backspace key, so it removes the character or face span
        // before the cursor.
        if (faceInfo.m_nResId == R.drawable.delete_button_drawable) {
            KeyEvent keyEventDown = new KeyEvent(KeyEvent.ACTION_DOWN,
                    KeyEvent.KEYCODE_DEL);
            mInputEdit.onKeyDown(KeyEvent.KEYCODE_DEL, keyEventDown);
        } else {
            mInputEdit.requestFocus();
            // 这里用getText().insert()而不是setText()
            int nIndex = mInputEdit.getSelectionStart();
            SpannableString spanStr = TextUtils.getSysFace(mContext,
                    faceInfo, mFaceX, mFaceY);
            // The face is inserted only when TextUtils returns a span for it; otherwise the tap
            // does nothing.
            if (null != spanStr) {
                mInputEdit.getText().insert(nIndex,
                        spanStr);
            }
        }
    }

    /**
     * Checks in order: empty text shows an input-empty tip, no network shows a network tip, and
     * only then is the text sent.
     */
    public void onSendMessage() {
        CharSequence content = mInputEdit.getText();
        if (content == null || content.length() == 0) {
            TipHelper.showShort(R.string.input_empty);
        } else if (!NetworkUtils.hasNetwork(mContext)) {
            TipHelper.showShort(R.string.network_unavailable);
        } else {
            doSendMessage(content);
            // Clearing the field fires the watcher, which disables the send button again.
            mInputEdit.setText("");
        }
    }

    /**
     * Acts only while the helper reports the keyboard open: it hides the keyboard, detaches this
     * listener and drops the helper, so later calls do nothing.
     */
    public void gc() {
        if (mSoftKeyboardStateHelper != null) {
            if (mSoftKeyboardStateHelper.isSoftKeyboardOpened()) {
                LogUtils.d("chatcontroller", "go hideInputPanel");
                hideInputPanel();
                mSoftKeyboardStateHelper.removeSoftKeyboardStateListener(this);
                mSoftKeyboardStateHelper = null;
            }
        }
    }

}
