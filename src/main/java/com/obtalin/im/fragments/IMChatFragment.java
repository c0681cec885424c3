/*
 * Displays one conversation, identified by a uid, and ties its lifecycle to the chat helpers.
 * newInstance stores uid, nickname and a fromKtv flag, and onCreateView reads them to choose the
 * layout. onViewCreated registers the uid as being read, resolves the title, builds the
 * ChatController, queues a LoadRecordTask when records aren't loaded, cancels the matching
 * notification and reports to the Callback; onDestroyView reverses these steps. A Callback set
 * before onViewCreated supplies the emoji layout and handles closing; without one the fragment
 * uses its own emoji view and finishes the activity.
 */
package com.obtalin.im.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.task.TaskManager;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.im.chat.ChatController;
import com.obtalin.im.task.LoadRecordTask;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.im.utils.VoicePlayer;
import com.obtalin.im.utils.VoiceRecorder;
import com.obtalin.im.widget.RecordView;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.util.ChatNavigator;

public class IMChatFragment extends BaseFragment implements View.OnClickListener{

    private int uid;

    private String nickname;
    private LoadRecordTask pullTask;

    private Callback callback;

    private boolean fromKtv;

    private ChatController chatController;

    public static IMChatFragment newInstance(int uid, @Nullable String nick, boolean fromKtv) {
        Bundle bundle = new Bundle();
        bundle.putInt("UID", uid);
        bundle.putString("NICK", nick);
        bundle.putBoolean("FROM_KTV", fromKtv);
        IMChatFragment fragment = new IMChatFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if(bundle != null){
            uid = bundle.getInt("UID", 0);
            nickname = bundle.getString("NICK");
            fromKtv = bundle.getBoolean("FROM_KTV", false);
        }

        // A uid of 0 or more is never a prompt; every negative uid is, except PUSH_SERVER_UID,
        // which keeps the normal chat bar.
        boolean isPrompt = uid < 0 && uid != UserInfoManager.PUSH_SERVER_UID;
        int layoutRes = isPrompt ? R.layout.im_chat_prompt_layout : R.layout.im_chat_layout;
        View root = inflater.inflate(layoutRes, container, false);
        if(isPrompt){
            root.findViewById(R.id.chat_bar_layout).setVisibility(View.GONE);
        }
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ChatMsgHelper.getInstance().registerReading(uid);

        findViewById(R.id.action_back).setOnClickListener(this);

        // system conversations use negative uids
        if(uid < 0){
            if(uid == UserInfoManager.PUSH_PROMPT_UID) {
                nickname = getString(R.string.prompt);
            }else if(uid == UserInfoManager.PUSH_COMMENT_UID){
                nickname = getString(R.string.comment);
            }else if(uid == UserInfoManager.PUSH_SERVER_UID){
                nickname = getString(R.string.secretary);
            }else if(uid == -5){
                nickname = getString(R.string.gift_giving_notification);
            }
        }

        // Names come from the system-uid mapping above or the NICK argument, then UserInfoManager,
        // then the uid itself; e.g. uid 1234 with no known nick is titled from "1234".
        if(TextUtils.isEmpty(nickname)){
            UserInfo info = UserInfoManager.getInstance().getUserInfo(uid, null);
            if(info != null)
                nickname = info.getNick();
        }

        if(TextUtils.isEmpty(nickname)){
            nickname = String.valueOf(uid);
        }
        setTitle(nickname);

        // The emoji panel comes from getEmojiLayout, so a Callback set after this point is not
        // used for it.
        chatController = new ChatController(getActivity(), findViewById(R.id.im_chat_holdview),
                (RecordView) findViewById(R.id.recoard),
                getEmojiLayout(),
                uid, nickname, fromKtv);

        int selfUid = UserInfoManager.getInstance().getMyUid();
        // Only queues a load when ChatMsgHelper says this uid's records aren't loaded; the task is
        // kept so onDestroyView can remove it by its task name.
        if (!ChatMsgHelper.getInstance().isLoadedRecord(uid)) {
            if (uid != UserInfoManager.PUSH_SERVER_UID && uid <= 0) {
                pullTask = new LoadRecordTask(selfUid, uid);
            } else {
                pullTask = new LoadRecordTask(selfUid, uid);
            }
            TaskManager.getInstance().addTask(pullTask);
        }
        NotificationManager mNotificationManager = (NotificationManager) AppApplication.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotificationManager != null) {
            // Cancels any notification posted under an id equal to the uid.
            mNotificationManager.cancel(uid);
        }

        if(callback != null){
            callback.onChatCreated(this);
        }
    }

    private View getEmojiLayout(){
        if(callback != null){
           return callback.getEmojiLayout();
        }else {
            return findViewById(R.id.emoji_layout);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Recording and playback stop whenever the fragment pauses, not only when its view is
        // destroyed.
        if (chatController != null) {
            chatController.stopRecording();
            chatController.stopPlaying();
        }
        ChatNavigator.setInChat(false, true);
    }

    @Override
    public void onDestroyView() {
        // Undoes onViewCreated, covering the reading registration, the controller and the queued
        // record task, then stops VoiceRecorder and VoicePlayer; all of it runs before
        // super.onDestroyView.
        ChatNavigator.setInChat(false);
        if(uid != 0) {
            ChatMsgHelper.getInstance().unregisterReading(uid);
        }
        if(chatController != null){
            chatController.release();
        }
        if(pullTask != null) {
            TaskManager.getInstance().delTask(pullTask.getTaskName());
        }
        VoiceRecorder.release();
        if (VoicePlayer.isPlaying()) {
            VoicePlayer.stop();
        }

        super.onDestroyView();
    }

    /**
     * System conversations (negative uid) show the bare name; user chats show it on a single line
     * inside the chating_with string.
     */
    private void setTitle(String title){
        TextView titleView = (TextView) findViewById(R.id.action_title);
        if (uid < 0) {
            titleView.setText(title);
        } else {
            titleView.setSingleLine();
            titleView.setText(getString(R.string.chating_with, title));
        }
    }

    /**
     * Registered only on action_back. With a Callback the host decides how to close; otherwise the
     * hosting activity is finished.
     */
    @Override
    public void onClick(View v) {
        if(chatController != null){
            chatController.hideKeyboard();
        }

        if(callback != null){
            callback.onChatClosed(this);
        }else {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns the controller's result, or false when onViewCreated has not built one yet.
        if(chatController != null){
            return chatController.onBackPressed();
        }
        return false;
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Lets an embedding screen share its emoji panel and take over open and close handling.
     */
    public interface Callback{
        View getEmojiLayout();
        void onChatCreated(Fragment fragment);
        void onChatClosed(Fragment fragment);
    }
}
