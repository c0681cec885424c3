package com.obtalin.ktv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.fragments.BaseFragment;

import de.greenrobot.event.EventBus;

import java.util.List;

/**
 * Base of the room tabs. The host activity provides the room state as IKtvRoomContext.
 */
public abstract class KtvRoomBaseFragment extends BaseFragment {

    public interface IKtvRoomContext {
        boolean isOwner(int uid);

        boolean isAdmin(int uid);

        List<Karaoke.MaixuInfo> getMaixuInfos();

        List<Integer> getUserList(int start, int count);
    }

    protected IKtvRoomContext mKtvRoomContext;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mKtvRoomContext = (IKtvRoomContext) context;
    }

    /** A tab hears the room's events (its onEventMainThread) while it has its view. */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        super.onDestroyView();
    }
}
