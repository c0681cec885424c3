/*
 * Declares the two sides of the live room screen as interfaces: KtvRoomView, which the screen
 * implements for display, and KtvRoomPresenter, which holds the room's actions. setPresenter links
 * the view to its presenter, and the presenter drives the view through the view's show and on
 * methods. Nothing here implements either side, so each change to a method signature must be made
 * in both implementers.
 */
package com.obtalin.ktv;

import android.view.View;

import com.obtalin.ktv.beans.KtvRoomInfo;
import com.obtalin.ktv.beans.gson.PluginInfo;
import com.obtalin.ktv.beans.tip.KtvTipInfo;
import com.obtalin.ktv.message.KtvMessage;
import com.obtalin.model.SongInfo;
import com.obtalin.model.gson.RedEnvelopesInfo;

import java.io.File;
import java.util.ArrayList;

/**
 * The contract between the KTV live room screen and its presenter. What the room itself reports
 * (messages, users, queue, gifts, presenter) reaches the screen as KtvManager.KtvRoomListener.
 */
public class KtvRoomSettings {

    public interface KtvRoomView {
        /**
         * Gives the view the presenter it forwards user actions to.
         */
        void setPresenter(KtvRoomPresenter presenter);

        int getRoomId();

        boolean isActive();

        boolean hasJoinedRoom();

        String getSongInfo();

        int getPreludeSeconds();

        void showLoading(int mode, CharSequence data);

        void onLoadingChanged(boolean show);

        void onRoomInfoChanged(KtvRoomInfo room);

        void onRoomNotice(String title, String content);

        void onPluginsLoaded(ArrayList<PluginInfo> list);

        void onPeopleOnLine(int total, int friends);

        void showLike(boolean isSelf);

        void showTip(KtvTipInfo tip);

        /**
         * Any extra values after content go through the varargs args.
         */
        void showTipMessage(boolean reset, boolean animate, int tipType, String userName, String content, Object... args);

        void setBottomStatus(int status);

        void showSingOver(int userId, int next, int score, int selfUid);

        void onSingStopped(boolean isStop);

        void startCountdown(int seconds);

        void stopCountdown();

        void resetLyricState();

        void setLyricVisible(boolean show);

        void onLyricLoading();

        void onLyricLoaded(File lyric, boolean reuse, SongInfo songInfo);

        void onLyricProgress(long offset);

        void onLyricFinish();

        void onLyricFailed();

        void onInputPanelShown(int ime);

        void onInputPanelHidden();

        void setSmallRedEnvelopesCount(int count);

        void showRedEnvelopes(int num, RedEnvelopesInfo info);

        void hideRedEnvelopes();

        void onOpenRedEnvelopes(View view, RedEnvelopesInfo info);

        void onWarning(int type, String detail, String message);
    }

    /**
     * User actions from the screen (join, exit, chat, gifts, mic, singing, red envelopes) come in
     * through these methods.
     */
    public interface KtvRoomPresenter {
        void start();

        KtvRoomInfo getRoomInfo();

        void updateRoomInfo(KtvRoomInfo info);

        void refreshBackground();

        void joinRoom();

        long getJoinStartTime();

        void submitPassword(String password);

        void onPasswordAccepted();

        void setGroupJoined(boolean joined);

        void exitRoom();

        void like(boolean isSelf);

        void follow(long uid);

        void sendMessage(int type, KtvMessage message);

        void sendGift(String giftJson);

        boolean isMicOpen();

        void openMic();

        void closeMic();

        void giveUpMic();

        void setVolume(int volume);

        void onMusicSettingShown(boolean shown);

        void startSinging();

        void stopSinging();

        boolean isDemoTask();

        void reloadLyric();

        void openSmallRedEnvelopes();

        void openRedEnvelopes(RedEnvelopesInfo info);

        boolean isGrabbing();

        void grabRedEnvelopes(boolean wish);

        void showRedEnvelopesDetail(RedEnvelopesInfo info);
    }
}
