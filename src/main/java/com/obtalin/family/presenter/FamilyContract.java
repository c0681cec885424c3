package com.obtalin.family.presenter;

import android.support.v7.widget.RecyclerView;

import com.obtalin.family.model.FamilyInfo;

/**
 * A family's page and its presenter. List states: 3 loading, 2 failure, 4 empty or no more,
 * anything else content.
 */
public class FamilyContract {
    public interface View {
        void setPresenter(Presenter presenter);

        void showFamilyInfo(FamilyInfo family);

        /** -1 not a member, 0 member, 1 creator, 2 manager. */
        void updateManageButton(int manageType);

        void showManageOptions(int familyState, int manageType);

        void showContributeDialog(boolean show);

        void setRankAdapter(RecyclerView.Adapter adapter);

        void setRankLoadingState(int state);

        void setDynamicAdapter(RecyclerView.Adapter adapter);

        void setLoadMoreState(int state);

        void showConfirmDialog(String title, String content);
    }

    public interface Presenter {
        void start();

        void destroy();
    }
}
