/*
 * Lets the user pick one of several accounts to bind to the current Facebook login, then submit
 * the choice. The list is filled only from the DATA argument, with a header row set above the
 * items. selectedPosition starts at 0, so the first account is preselected. Each tap updates it
 * and redraws all rows so bindItem moves the check mark. Commit sends a FacebookLoginRequest with
 * the current access token and the chosen uid through LoginController.
 */
package com.obtalin.fragments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.facebook.AccessToken;
import com.braderix.request.FacebookLoginRequest;
import com.braderix.b.RequestFactory;
import com.obtalin.R;
import com.obtalin.adapter.BaseListAdapter;
import com.obtalin.component.AvatarView;
import com.obtalin.component.ultraptr.mvc.IAsyncDataSource;
import com.obtalin.controller.LoginController;
import com.obtalin.ktv.beans.SimpleUserInfo;
import com.obtalin.util.DensityUtils;
import com.obtalin.util.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FacebookRebindFragment extends SimpleListFragment<SimpleUserInfo> implements View.OnClickListener {
    /**
     * Index of the checked account, written by the item click handler and read by bindItem and
     * onClick.
     */
    private int selectedPosition = 0;

    public static FacebookRebindFragment newInstance(ArrayList<SimpleUserInfo> userInfo) {
        Bundle bundle = newArgs(false, false, false, false, null);
        // The account list is stored under DATA and read back in initView.
        bundle.putParcelableArrayList("DATA", userInfo);

        FacebookRebindFragment f = new FacebookRebindFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    protected void initView(View view, @Nullable Bundle savedInstanceState) {
        super.initView(view, savedInstanceState);
        Bundle bundle = getArguments();
        View header = View.inflate(getContext(), R.layout.item_user_bind_header, null);
        header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listAdapter.setHeaderView(header);

        if (bundle != null) {
            List<SimpleUserInfo> list = bundle.getParcelableArrayList("DATA");
            // The list from the arguments goes to the adapter, followed by a full redraw; a
            // missing DATA key passes null to setData.
            listAdapter.setData(list);
            listAdapter.notifyDataSetChanged();

        }
        listAdapter.setOnItemClickListener(new BaseListAdapter.ItemClickCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // A full redraw is needed so that both the previously selected row and the newly
                // selected row rebind their checkbox image.
                selectedPosition = position;
                listAdapter.notifyDataSetChanged();
            }
        });

        // INVISIBLE hides the back action but keeps its space in the title bar layout.
        findViewById(R.id.action_back).setVisibility(View.INVISIBLE);
        TextView textView = (TextView) findViewById(R.id.action_title);
        textView.setText(R.string.facebook_rebind_title);

        findViewById(R.id.btn_commit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_commit) {
            // Nothing is sent if no item exists at the selected index or if there is no current
            // Facebook access token.
            SimpleUserInfo info = listAdapter.getItem(selectedPosition);
            if (info != null) {
                RequestFactory request = RequestFactory.create(FacebookLoginRequest.class);
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                if (accessToken != null) {
                    // The parameters are the token string, then the chosen uid as text.
                    request.setParams(new String[]{accessToken.getToken(), String.valueOf(info.uid)});
                    LoginController.getInstance().sendRequest(request);
                }


            }
        }
    }

    @Override
    protected void setupListHolder(ListController holder) {
        super.setupListHolder(holder);
        // Adds 0.5 dp light grey dividers between rows, on a light grey list background.
        DividerItemDecoration itemDecoration = new DividerItemDecoration(
                true,
                new ColorDrawable(Color.parseColor("#eaeaea")),
                DensityUtils.dpToPx(getContext(), 0.5f),
                true, false);
        holder.addItemDecoration(itemDecoration);
        setListBackground(Color.parseColor("#F6F6F6"));
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_user_bind;
    }

    @Override
    protected IAsyncDataSource<List<SimpleUserInfo>> createLoader() {
        // No async data source is supplied, so the list shows only the accounts passed in the
        // arguments.
        return null;
    }

    @Override
    protected void bindItem(BaseListAdapter<SimpleUserInfo>.ViewHolder holder, SimpleUserInfo item, int position, int viewType) {
        AvatarView avatar = (AvatarView) holder.getView(R.id.avatar);
        TextView uid = (TextView) holder.getView(R.id.uid);
        TextView nick = (TextView) holder.getView(R.id.nick);
        ImageView checkbox = (ImageView) holder.getView(R.id.checkbox);

        uid.setText(String.valueOf(item.uid));
        nick.setText(item.nickname);
        Glide.with(this).load(item.avatarUrl)
                .placeholder(R.drawable.default_avatar)
                .into(avatar);
        // The checked image marks the row whose position equals selectedPosition; every other row
        // shows the normal image.
        if(selectedPosition == position) {
            checkbox.setImageResource(R.drawable.ck_button_checked);
        } else {
            checkbox.setImageResource(R.drawable.ck_button_normal);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_facebook_rebind;
    }
}
