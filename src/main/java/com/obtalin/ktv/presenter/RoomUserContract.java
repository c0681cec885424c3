package com.obtalin.ktv.presenter;

import com.obtalin.model.UserInfo;
import com.obtalin.mvp.BlackListContract;

/**
 * A screen showing one KTV room user.
 */
public class RoomUserContract {
    public interface View {
        void setPresenter(BlackListContract.Presenter presenter);

        void bindUserInfo(UserInfo info);
    }
}
