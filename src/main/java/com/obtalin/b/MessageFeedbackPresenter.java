/*
 * Presenter for the feedback screen. The constructor registers it with the view, start sets the
 * title, and submit checks the text, shows loading and uploads the text through ExceptionLogUtil.
 * The upload callback hides loading and then either closes the screen or shows a failure tip.
 * After release or destroy the view is null and the callback does nothing.
 */
package com.obtalin.b;

import android.text.TextUtils;
import android.view.Gravity;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.presenter.BasePresenter;
import com.obtalin.util.ExceptionLogUtil;
import com.obtalin.util.TipHelper;
import com.task.HttpJsonTask;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends what the user wrote on the feedback screen. The type picks the kind of feedback
 * (0 general, 1 about a song, 2 about singing); the arguments (for example the song it is about)
 * go along as "key=value" lines after the text.
 */
public class MessageFeedbackPresenter implements BasePresenter.Presenter {
    /**
     * Indexed by type, so the order here sets which log kind each feedback type maps to.
     */
    private static final String[] LOG_TYPES = {ExceptionLogUtil.FEEDBACK, ExceptionLogUtil.REPORT, ExceptionLogUtil.SINGHELP};
    private MessageFeedbackContract.View2 view;
    private final int type;
    private final HashMap<String, Object> args;

    public MessageFeedbackPresenter(MessageFeedbackContract.View2 view, int type, HashMap<String, Object> args) {
        this.view = view;
        this.type = type;
        this.args = args;
        view.setPresenter(this);
    }

    @Override
    public void start() {
        view.setActionTitle(view.getViewContext().getString(R.string.message_feedback_title));
    }

    public void submit() {
        // The text is trimmed first, so text made only of spaces counts as empty and shows a tip
        // instead of being sent.
        String text = view.getFeedbackText().trim();
        if (TextUtils.isEmpty(text)) {
            TipHelper.showShort(R.string.fill_feedback_first, Gravity.CENTER);
            return;
        }
        StringBuilder content = new StringBuilder(text);
        if (args != null) {
            for (Map.Entry<String, Object> entry : args.entrySet()) {
                // With text "too quiet" and args {songId=12} the content is "too
                // quiet\nsongId=12". HashMap gives no fixed order when there are several args.
                content.append('\n').append(entry.getKey()).append('=').append(entry.getValue());
            }
        }
        view.showLoading();
        // A type outside 0..2 falls back to general feedback instead of indexing past the array.
        String logType = type >= 0 && type < LOG_TYPES.length ? LOG_TYPES[type] : ExceptionLogUtil.FEEDBACK;
        ExceptionLogUtil.uploadException(logType, content.toString(), new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
                // The answer can arrive after the screen is gone.
                if (view == null) {
                    return;
                }
                view.hideLoading();
                if (new HttpJsonResponse(data).isSuccess()) {
                    TipHelper.showShort(R.string.send_feedback_succ, Gravity.CENTER);
                    view.close();
                } else {
                    TipHelper.showShort(R.string.send_feedback_fail, Gravity.CENTER);
                }
            }
        });
    }

    @Override
    public void destroy() {
        release();
    }

    /** Drops the screen; an answer that comes later is ignored. */
    public void release() {
        view = null;
    }
}
