/*
 * Shows the users barred from one KTV room, whose id comes from the launch intent. The screen
 * loads the list once on create; a confirmed tap asks the server to lift the bar and, on success,
 * drops the user from the list. users is the source of truth, and showUsers rebuilds the adapter
 * from it after each change, so row positions and users indexes always match.
 */
package com.obtalin.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.http.Response;
import com.obtalin.R;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.obtalin.url.URLParam;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The users barred from a KTV room (room.getBlackList); a tap on one, once confirmed, lets the
 * user back in (room.removeBlackList).
 */
public class BlackListActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private int roomId;
    /**
     * Row i of the list shows users.get(i); onItemClick relies on this.
     */
    private final List<SimpleUserInfo> users = new ArrayList<SimpleUserInfo>();
    private ArrayAdapter<String> adapter;
    private View loadingView;
    private TextView emptyView;

    public static void start(Context context, int roomId) {
        Intent intent = new Intent(context, BlackListActivity.class);
        intent.putExtra("roomId", roomId);
        // A context that is not an Activity has no task to start into, so Android requires
        // NEW_TASK.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_black_list);
        // Defaults to 0 when the extra is missing; request adds this room id to every call.
        roomId = getIntent().getIntExtra("roomId", 0);
        findTextViewById(R.id.action_title).setText(R.string.black_list_title);
        loadingView = findViewById(R.id.loading);
        emptyView = findTextViewById(R.id.empty);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView listView = findListViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        request(new URLParam("room.getBlackList"), new HttpJsonTask.HttpResponseHandler() {
            @Override
            public void onHttpTaskResponse(int taskId, int retCode, JSONObject data) {
                loadingView.setVisibility(View.GONE);
                Response response = new Response(data);
                // On failure, list stays null, so the loop runs zero times and users stays empty.
                JSONArray list = response.isSuccess() ? response.getJSONArrayFromData() : null;
                for (int i = 0; list != null && i < list.length(); i++) {
                    SimpleUserInfo user = new SimpleUserInfo();
                    user.toObject(list.optJSONObject(i));
                    users.add(user);
                }
                // An empty list gets a different message depending on the cause: a failed load, or
                // a room where nobody is barred.
                showUsers(list == null ? R.string.load_failed : R.string.black_list_nobody);
            }
        });
    }

    private void request(URLParam param, HttpJsonTask.HttpResponseHandler handler) {
        param.addParam("roomId", roomId);
        HttpJsonTask task = new HttpJsonTask(4645, param.outputBase64Encode(true, true));
        task.setHandler(handler, this);
        TaskManager.getInstance().addTask(task);
    }

    private void showUsers(int emptyText) {
        // Clears the adapter and refills it from users, in the same order. Each row reads "nick
        // (uid)".
        adapter.clear();
        for (SimpleUserInfo user : users) {
            adapter.add(user.getNick() + " (" + user.getUid() + ")");
        }
        emptyView.setText(emptyText);
        // The empty text is set on every call but is visible only when no users remain.
        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Captured as final so the dialog and the response handler act on this exact user, even if
        // positions change meanwhile.
        final SimpleUserInfo user = users.get(position);
        new android.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.black_list_remove, user.getNick()))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        URLParam param = new URLParam("room.removeBlackList");
                        param.addParam("uid", user.getUid());
                        request(param, new HttpJsonTask.HttpResponseHandler() {
                            @Override
                            public void onHttpTaskResponse(int taskId, int retCode, JSONObject data) {
                                // When the server refuses, nothing changes and the user stays
                                // listed.
                                if (new Response(data).isSuccess()) {
                                    users.remove(user);
                                    showUsers(R.string.black_list_nobody);
                                }
                            }
                        });
                    }
                }).show();
    }
}
