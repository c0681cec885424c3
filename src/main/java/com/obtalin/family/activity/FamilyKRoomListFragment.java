/*
 * Shows a two-column grid of rooms fetched from the server and hands the chosen room back to the
 * host activity as its result. onActivityCreated calls loadRooms, which sends a
 * "room.getRoomUserCtrl" request through a FamilyRequestHandler. That handler calls onSuccess or
 * onError, which route by the request's "cmd" value to handleRoomListResponse or
 * handleRoomResponse. A tap on a grid item, or a successful "room._getRoom" response, ends in
 * finishWithRoom, which puts the room under the "data" extra with RESULT_OK and finishes the
 * activity. The loading flag, shared by loadRooms and handleRoomListResponse, keeps a second list
 * request from starting while one is pending.
 */
package com.obtalin.family.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.http.Response;
import com.obtalin.R;
import com.obtalin.adapter.BaseRecyclerAdapter2;
import com.obtalin.adapter.RoomAdapter;
import com.obtalin.component.LoadingLayout;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.util.ToastUtils;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyKRoomListFragment extends BaseFragment implements View.OnClickListener, BaseRecyclerAdapter2.ContentListener, LoadingLayout.ReloadCallback, FamilyListener {
    private RecyclerView roomList;
    private LoadingLayout loadingLayout;
    private RoomAdapter roomAdapter;
    /**
     * Columns of the room grid, given to RecyclerViewUtils.initGrid in onViewCreated.
     */
    private final int spanCount = 2;
    /**
     * Set by loadRooms and cleared at the end of handleRoomListResponse on every path, so a reload
     * asked for while a request is pending is dropped.
     */
    private boolean loading;
    private AlertLoadingDialog loadingDialog;
    /**
     * Created in onCreate with this fragment as listener; it has to exist before loadRooms first
     * runs in onActivityCreated.
     */
    private FamilyRequestHandler requestHandler;


    public FamilyKRoomListFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onActivityCreated, so the handler is ready for the first loadRooms
        // call.
        requestHandler = new FamilyRequestHandler(this, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_family_kroom_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) findViewById(R.id.action_title)).setText(getString(R.string.family_bind_room_title));
        findViewById(R.id.action_back).setOnClickListener(this);
        loadingLayout = (LoadingLayout) view.findViewById(R.id.loading_layout);
        loadingLayout.setOnReloadCallBack(this);
        roomList = (RecyclerView) view.findViewById(R.id.list);
        RecyclerViewUtils.initGrid(roomList, spanCount);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until here because loadRooms calls loadingLayout, which is only
        // assigned in onViewCreated.
        loadRooms();
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * On success the raw result is parsed as a Response; a server-side success builds a
     * KtvRoomInfo from the data object and finishes with it, while a server-side failure toasts
     * the response code. On failure only an ErrorEvent result produces a toast.
     */
    private void handleRoomResponse(boolean success, Object result) {
        // The dialog is dismissed first so it is gone whatever the outcome.
        dismissLoadingDialog();
        if (success) {
            Response response = new Response(result.toString());
            if (response.isSuccess()) {
                KtvRoomInfo ktvRoomInfo = new KtvRoomInfo();
                ktvRoomInfo.toObject(response.getJSONFromData());
                finishWithRoom(ktvRoomInfo);

            } else {
                ToastUtils.show(response.code);
            }
        } else if (result instanceof ErrorEvent) {
            ErrorEvent errorEvent = (ErrorEvent) result;
            ToastUtils.show(errorEvent.getCode());
        }
    }

    private void finishWithRoom(KtvRoomInfo roomInfo) {
        // getActivity() is used below, so a detached fragment must stop here; a null room, such as
        // getItem returning nothing, is ignored.
        if (!isAdded() || roomInfo == null) {
            return;
        }
        dismissLoadingDialog();
        Intent intent = new Intent();
        intent.putExtra("data", roomInfo);
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().finish();
    }


    @Override
    public void onSuccess(FamilySuccessEvent event) {
        // The "cmd" of the original request decides which handler gets the result; an event with
        // an empty cmd is dropped.
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());
        String cmd = reader.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("room.getRoomUserCtrl")) {
            handleRoomListResponse(true, event.getResult(), false);
        } else if (cmd.equals("room._getRoom")) {
            handleRoomResponse(true, event.getResult());
        }
    }

    @Override
    public void onError(ErrorEvent event) {
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequest());
        String cmd = reader.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("room.getRoomUserCtrl")) {
            // The ErrorEvent itself is passed as the result so the failure branch of
            // handleRoomListResponse can cast it back.
            handleRoomListResponse(false, event, false);
        } else if (cmd.equals("room._getRoom")) {
            handleRoomResponse(false, event);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                getActivity().finish();
                break;
        }
    }

    /**
     * Builds rooms from the "list" array in the response data, skipping entries that are not JSON
     * objects; a missing array counts as zero rooms. Example: a list of three entries with one
     * null gives two rooms and showContent, and an empty list gives showEmpty. The adapter is
     * created on the first successful response and reused afterwards, with setData replacing its
     * contents.
     */
    private void handleRoomListResponse(boolean success, Object result, boolean isLoadMore) {
        if (success) {
            Response response = new Response(result.toString());
            if (response.isSuccess()) {
                JSONArray roomListJson = response.getJSONFromData().optJSONArray("list");
                int size = roomListJson == null ? 0 : roomListJson.length();
                List<KtvRoomInfo> dataList = new ArrayList<>();
                for (int i = 0; i < size; i++) {
                    JSONObject json = roomListJson.optJSONObject(i);
                    if (json == null) {
                        continue;
                    }
                    KtvRoomInfo roomInfo = new KtvRoomInfo();
                    roomInfo.toObject(json);
                    dataList.add(roomInfo);
                }

                if (roomAdapter == null) {
                    roomAdapter = new RoomAdapter();
                    // Registering this fragment as listener routes grid taps to onItemClick.
                    roomAdapter.setListener(this);
                    roomList.setAdapter(roomAdapter);
                }

                roomAdapter.setData(dataList);
                if (roomAdapter.getDataCount() == 0) {
                    loadingLayout.showEmpty();
                } else {
                    loadingLayout.showContent();
                }
            } else {
                ToastUtils.show(response.code);
                // A server-side failure shows the failure view, whose reload button leads back to
                // onReload.
                loadingLayout.showFailure();
            }
        } else {
            ErrorEvent errorEvent = (ErrorEvent) result;
            ToastUtils.show(errorEvent.getCode());
            loadingLayout.showFailure();
        }
        // Cleared on every path so a reload can start again after a failure.
        loading = false;
    }

    @Override
    public void onReload() {
        loadRooms();
    }

    @Override
    public void onItemClick(View itemView, int position) {
        if (roomAdapter != null) {
            // The position goes straight to getItem, and finishWithRoom ignores a null room.
            if (roomAdapter.getDataCount() > 0) {
                finishWithRoom(roomAdapter.getItem(position));
            }
        }
    }

    private void loadRooms() {
        if (!loading) {
            loading = true;
            // The loading view is shown before sending, and handleRoomListResponse later replaces
            // it with content, empty or failure.
            loadingLayout.showLoading();
            FamilyRequestManager.getInstance().requestRoomUserCtrl(requestHandler);
        }
    }
}
