/*
 * Persists an unsent draft per uid pair through SettingsManager and forwards text-change events to
 * any watchers added with addWatcher. The draft is loaded when the view attaches to a window and
 * saved when it detaches. Both steps are skipped unless setUID has set two values other than -1,
 * so setUID must be called before attaching. A single dispatcher, registered at construction,
 * forwards each callback to every added watcher.
 */
package com.obtalin.im.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obtalin.SettingsManager;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class AutoRecordEditText extends EditText {
    private final String logTag = AutoRecordEditText.class.getName();
    private List<TextWatcher> watchers;

    /**
     * Sentinel for an unset uid. Loading and saving require both uids to differ from it.
     */
    private final int emptyId = -1;
    private int ownerUid = emptyId;
    private int targetUid = emptyId;

    public AutoRecordEditText(Context context) {
        super(context);
        initWatchers();
    }

    public AutoRecordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWatchers();
    }

    /**
     * The list is created before the dispatcher is registered, so the dispatcher always finds a
     * non-null list.
     */
    private void initWatchers() {
        watchers = new ArrayList<>();
        addTextChangedListener(new WatcherDispatcher());
    }

    /**
     * Sets the uid pair under which the unsent text is saved and restored.
     * @param ownerUid first uid of the pair
     * @param targetUid second uid of the pair
     */
    public void setUID(int ownerUid, int targetUid) {
        this.ownerUid = ownerUid;
        this.targetUid = targetUid;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Returns null when the uids are unset, in which case the else branch clears the text.
        String str = loadText();
        /* restore the unsent messages. */
        if (!TextUtils.isEmpty(str)) {
            setText(str);
            try {
                // Puts the cursor at the end of the restored draft. Any exception is only printed,
                // and the restored text stays.
                setSelection(str.length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            setText("");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Saves whatever text is present at detach, including an empty string, which replaces an
        // earlier draft.
        saveText();
    }

    public void saveText() {
        if (ownerUid != emptyId && targetUid != emptyId) {
            SettingsManager manager = SettingsManager.getInstance();

            String saveText = getText().toString();
            // The draft text itself is written to the debug log.
            Logger.d(logTag, "Save : " + ownerUid + "   " + targetUid + "   Text:" + saveText);
            manager.saveEditText(ownerUid, targetUid, saveText);
        }
    }

    private String loadText() {
        String str = null;
        if (ownerUid != emptyId && targetUid != emptyId) {
            SettingsManager manager = SettingsManager.getInstance();
            str = manager.loadEditText(ownerUid, targetUid);
        }
        return str;
    }

    public void addWatcher(TextWatcher watcher) {
        watchers.add(watcher);
    }

    class WatcherDispatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (watchers != null && watchers.size() > 0) {
                int size = watchers.size();
                // The size is read once per callback, so a watcher added during dispatch is first
                // called on the next event.
                for (int j = 0; j < size; ++j) {
                    watchers.get(j).beforeTextChanged(charSequence, i, i1, i2);
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (watchers != null && watchers.size() > 0) {
                int size = watchers.size();
                for (int j = 0; j < size; ++j) {
                    watchers.get(j).onTextChanged(charSequence, i, i1, i2);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (watchers != null && watchers.size() > 0) {
                int size = watchers.size();
                for (int j = 0; j < size; ++j) {
                    watchers.get(j).afterTextChanged(editable);
                }
            }
        }
    }
}
