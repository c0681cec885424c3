package com.obtalin.im;

/**
 * Receives what the IM library reports (see IMProtoControler.onInvokeMessage).
 */
public interface ImListener {
    void onLogined();

    void onLoginFailed(int rescode);

    void onReconnecting(int state);

    void onDisconnect(int reason);

    void onChatMessage(int userId, String name, long timestamp, int type, String body);

    void onHaloMessage(int msgId, int msgType, String body);
}
