package com.obtalin.contract;

import android.text.TextUtils;

import com.http.HttpJsonResponse;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Sends a judge's recommendation as a comment on the song (the same request as any song
 * comment) and tells the dialog how it went.
 */
public class JudgePresenter implements JudgeContract.JudgePresenterView {
    private JudgeContract.JudgeView view;
    private HttpJsonTask task;

    public JudgePresenter(JudgeContract.JudgeView view) {
        this.view = view;
        view.setPresenter(this);
    }

    /** The comment goes on the song and replies to no one, so the singer is not sent. */
    @Override
    public void sendComment(int singerId, long songId, String comment) {
        if (TextUtils.isEmpty(comment)) {
            view.onCommentEmpty();
            return;
        }
        URLParam param = new URLParam("comment.addComment");
        param.addParam("song", String.valueOf(songId));
        try {
            param.addParam("comment", URLEncoder.encode(comment, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            param.addParam("comment", comment);
        }
        param.addParam("showTime", "0");
        task = new HttpJsonTask(TaskConst.ADD_COMMENT, param.outputBase64Encode(true, true));
        task.setHandler(new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskid, int retCode, JSONObject data) {
                task = null;
                if (view != null) {
                    HttpJsonResponse response = new HttpJsonResponse(data);
                    view.onCommentResult(response.isSuccess() ? 1 : 0, response.result, response.message);
                }
            }
        });
        view.onCommenting();
        TaskManager.getInstance().addTask(task);
    }

    /** Drops the dialog and the comment still on its way. */
    @Override
    public void unsubscribe() {
        view = null;
        if (task != null) {
            task.cancelTask();
            task = null;
        }
    }
}
