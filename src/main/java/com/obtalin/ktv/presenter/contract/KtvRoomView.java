package com.obtalin.ktv.presenter.contract;

import com.obtalin.ktv.beans.KtvRoomInfo;

/**
 * The KTV room settings screen as its presenter sees it.
 */
public interface KtvRoomView {
    void setPresenter(KtvRoomPresenterContract presenter);

    void bindRoomInfo(KtvRoomInfo roomInfo);

    void setEditable(boolean editable);

    void setLoading(boolean isWorking);

    void onNoticeConfirmed(String notice);

    void onPeopleCountConfirmed(int peopleCount);
}
