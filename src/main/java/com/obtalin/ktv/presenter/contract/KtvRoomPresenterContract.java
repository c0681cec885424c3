package com.obtalin.ktv.presenter.contract;

import com.obtalin.ktv.beans.KtvRoomInfo;

import java.io.File;

/**
 * What the KTV room settings screen asks of its presenter.
 */
public interface KtvRoomPresenterContract {
    void start();

    void createRoom(int familyId, File cover, String name, String password, String notice, int maxPeopleCount);

    void updateNotice(KtvRoomInfo room);

    void updateMaxPeopleCount(KtvRoomInfo room);

    void deleteAdmin(int roomId, int uid);

    void release();
}
