/*
 * Shows a family's pending join applications in a paged pull-to-refresh list and sends an agree or
 * refuse review for each one. List requests and review requests both go out through
 * FamilyRequestManager with the same requestHandler. Replies come back to onSuccess or onError,
 * which use the request's "cmd" parameter to route them to onListResult or onReviewResult. Four
 * pieces of state tie these steps together: pageIndex and the isLoading and isRefreshing flags,
 * set before a list request and cleared when its reply is handled, and the lazily created adapter,
 * shared by list results and review removals.
 */
package com.obtalin.family.activity;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.http.Response;
import com.obtalin.R;
import com.obtalin.activity.LoadingListActivity;
import com.obtalin.component.pulltorefresh.PullToRefreshBase;
import com.obtalin.component.pulltorefresh.PullToRefreshRecyclerView;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.family.adapter.FamilyApplyAdapter;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.model.FamilyApplyInfo;
import com.obtalin.family.model.FamilyApplyItem;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.RecyclerViewUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FamilyApplyActivity extends LoadingListActivity implements PullToRefreshBase.OnRefreshListener,
        FamilyApplyAdapter.OnApplyActionListener,FamilyListener {
    private PullToRefreshRecyclerView pullToRefreshView;
    private RecyclerView recyclerView;
    private FamilyApplyAdapter adapter;
    private FamilyRequestHandler requestHandler;
    //申请类型
    private int applyType;
    //家族id
    private int familyId;
    /**
     * Set before a list request and cleared in onListResult, so a second pull while one request is
     * pending is dropped.
     */
    private boolean isLoading;
    private boolean isResumed;
    private AlertLoadingDialog loadingDialog;
    /**
     * Page size sent to the server, and also the threshold for deciding whether a returned page
     * was the last one.
     */
    private final int PAGE_SIZE = 20;
    /**
     * True only for requests started by a pull gesture; the initial load and retry leave it false,
     * and onListResult uses it to pick between the gesture branch and the first-load branch.
     */
    private boolean isRefreshing;
    /**
     * Used both as "load the first page" for requestPage and as the agree operation code for
     * reviewApply; TYPE_REFUSE likewise means "next page" and "refuse".
     */
    private final int TYPE_AGREE=0;
    private final int TYPE_REFUSE=1;
    /**
     * Zero-based page requested last; 0 means the list holds only the first page.
     */
    private int pageIndex=0;

    @Override
    protected View createHeaderView() {
        pullToRefreshView = new PullToRefreshRecyclerView(getContext());
        // Starts with both pull directions enabled; onListResult narrows this to pull-from-start
        // once a short page shows there is nothing more.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
        pullToRefreshView.setOnRefreshListener(this);
        recyclerView = (RecyclerView) pullToRefreshView.getRefreshableView();
        RecyclerViewUtils.configure(recyclerView, false);
        return pullToRefreshView;
    }

    @Override
    protected void loadData() {
        try {
            // Keys must match those written by createIntent; a missing extra yields 0, and only
            // applyType 0 ever loads the list.
            familyId = getIntent().getIntExtra("family_id", 0);
            applyType = getIntent().getIntExtra("type_apply", 0);
        }catch (Exception e){
            e.printStackTrace();
        }
        // The handler delivers replies back to this activity's onSuccess and onError.
        requestHandler = new FamilyRequestHandler(this, this);
        showLoadingView();
        // First load with isRefreshing false, so a non-empty result reaches the showHeaderOnly
        // branch of onListResult.
        requestPage(TYPE_AGREE);
    }

    @Override
    protected void onRetryClick(View view) {
        showLoadingView();
        requestPage(TYPE_AGREE);
    }

    protected void resetLoading() {
        isLoading = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResumed = false;
    }

    @Override
    protected String getNoMoreText() {
        return getString(R.string.family_not_people_apply_join);
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.family_apply_action_title);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        isRefreshing = true;
        // Pull-down reloads from page 0.
        requestPage(TYPE_AGREE);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isRefreshing = true;
        // Pull-up asks fetchApplyList for the page after pageIndex.
        requestPage(TYPE_REFUSE);
    }

    //加载申请列表数据
    private void fetchApplyList(int type){
        if(isLoading){
            return;
        }
        isLoading=true;
        // First-page requests reset pageIndex, next-page requests advance it before sending, e.g.
        // 1 becomes 2 and page 2 is asked for.
        if (type==TYPE_AGREE){
            pageIndex=0;
        }else {
            pageIndex++;
        }
        FamilyRequestManager.getInstance().getApplyJoinList(familyId,pageIndex,PAGE_SIZE, requestHandler);
    }

    // 只有申请类型为0时才加载列表
    private void requestPage(int type) {
        // For any other applyType nothing is requested, so the list stays as it is.
        if (applyType == 0) {
            fetchApplyList(type);
        }
    }

    /**
     * 处理申请列表数据
     */
    private void onListResult(boolean isSucc, Object result, boolean refresh){
        // isSucc means the transport succeeded; response.isSuccess() then checks the server's own
        // result code.
        if (isSucc) {
            Response response=new Response(result.toString());
            if(response.isSuccess()){
                JSONObject data = response.getJSONFromData();
                JSONArray jsonArray=data.optJSONArray("list");
                int length;
                // A reply with no "list" array is handled as an empty page.
                if (jsonArray == null) {
                    length = 0;
                }else {
                    length = jsonArray.length();
                }
                List<FamilyApplyItem> items = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    JSONObject item = jsonArray.optJSONObject(i);
                    if (item != null) {
                        FamilyApplyInfo applyInfo = new FamilyApplyInfo();
                        applyInfo.readFromJson(item);
                        items.add(applyInfo);
                    }
                }
                // The adapter is created on the first successful reply and reused afterwards.
                if (adapter==null){
                    adapter=new FamilyApplyAdapter();
                    adapter.setOnApplyActionListener(this);
                    recyclerView.setAdapter(adapter);
                }
                // setData replaces the adapter contents, so a later page is merged with the items
                // already shown.
                if (pageIndex > 0) {
                    List<FamilyApplyItem> merged = new ArrayList<>();
                    for (int i = 0; i < adapter.getDataCount(); i++) {
                        merged.add(adapter.getItem(i));
                    }
                    merged.addAll(items);
                    items = merged;
                }
                adapter.setData(items);
                // Gesture replies only adjust the pull mode; an empty merged list switches to the
                // error view.
                if (isRefreshing) {
                    if (adapter == null || adapter.getDataCount() == 0) {
                        showError();
                    } else {
                        // A full page such as 20 items keeps pull-up enabled; a short page such as
                        // 7 leaves only pull-down, marking the end of the list.
                        if (length < PAGE_SIZE) {
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.BOTH);
                        }
                    }
                }else {
                    if (adapter == null || adapter.getDataCount() == 0) {
                        showError();
                    } else {
                        showHeaderOnly();
                        // A first page of fewer than 20 items is the last one too.
                        if (length < PAGE_SIZE) {
                            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                }
            }else {
                // A failed pull undoes the page advance so the next pull-up asks for the same page
                // again, e.g. 3 goes back to 2; a failed pull-down goes from 0 to -1 and is
                // clamped back to 0.
                if(isRefreshing){
                    pageIndex--;
                    pageIndex=Math.max(0,pageIndex);
                }else {
                    showError();
                }
                ToastUtils.show(response.code);
            }
        }else if (result instanceof ErrorEvent){
            ErrorEvent errorEvent = (ErrorEvent) result;
            if(isRefreshing){
                pageIndex--;
                pageIndex=Math.max(0,pageIndex);
            }else {
                showError();
            }
            ToastUtils.show(errorEvent.getMessage());
        }
        // Runs after every outcome so the refresh indicator stops and the next request is not
        // blocked by isLoading.
        pullToRefreshView.onRefreshComplete();
        isLoading=false;
        isRefreshing=false;
    }

    private void reviewApply(int applyId,int operation) {
        showLoadingDialog();
        // The reply arrives in onSuccess or onError with the applyId read back from the request
        // parameters.
        FamilyRequestManager.getInstance().reviewApplyJoin(familyId, applyId, operation, requestHandler);
    }

    /**
     * 申请审核结果
     */
    private void onReviewResult(boolean isSucc, Object result,int applyId) {
        dismissLoadingDialog();
        if (isSucc) {
            Response response=new Response(result.toString());
            if(response.isSuccess()){
                JSONObject data=response.getJSONFromData();
                boolean agree = data.optBoolean("agree");
                // The row is removed only after the server accepts the review; a non-positive id
                // removes nothing.
                if (applyId > 0 ) {
                    if(adapter!=null) {
                        adapter.removeItem(applyId);
                    }
                }
                // When the last application has been reviewed, the empty state is shown.
                if(isListEmpty()){
                    showError();
                }
                ToastUtils2.show(R.string.family_manage_join_check_success);
            }else {
                ToastUtils.show(response.code);
            }
        } else {
            ToastUtils.show(((ErrorEvent)result).getMessage());
        }
    }
    private boolean isListEmpty(){
        // True when there is no adapter yet or it holds no items.
        return adapter==null||adapter.getDataCount()==0||adapter.getItemCount()==0;
    }

    /**
     * Builds the launch intent; applyType 0 is the only value for which the activity loads and
     * reviews applications.
     */
    public static Intent createIntent(Context context, int applyType, int familyId) {
        Intent intent = new Intent(context, FamilyApplyActivity.class);
        intent.putExtra("type_apply", applyType);
        intent.putExtra("family_id", familyId);
        return intent;
    }

    @Override
    public void onAgreeClick(int position, View v) {
        if(applyType!=0){
            return;
        }
        // Items are looked up by adapter position; a null item ignores the click.
        FamilyApplyItem applyItem=adapter.getItem(position);
        if(applyItem==null){
            return;
        }
        int applyId=applyItem.getApplyId();
        reviewApply(applyId,TYPE_AGREE);

    }

    @Override
    public void onRefuseClick(int position, View v) {
        if(applyType!=0){
            return;
        }
        FamilyApplyItem applyItem=adapter.getItem(position);
        if(applyItem==null){
            return;
        }
        int applyId=applyItem.getApplyId();
        reviewApply(applyId,TYPE_REFUSE);
    }
    private void showLoadingDialog() {
        // Any earlier dialog is dismissed first so only one loading dialog shows at a time.
        dismissLoadingDialog();
        loadingDialog = AlertLoadingDialog.newInstance(getResources().getString(R.string.managering), true);
        loadingDialog.show(getSupportFragmentManager(), null);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        FamilyJsonReader jsonReader=new FamilyJsonReader(event.getParams());
        // The "cmd" parameter of the original request identifies which call this reply belongs to;
        // a reply without one is ignored.
        String cmd=jsonReader.getString("cmd");
        if(TextUtils.isEmpty(cmd)){
            return;
        }
        if(cmd.equals("family.reviewApplyJoin")){
            // The applyId comes from the request parameters, not from the reply body.
            int applyId=jsonReader.getInt("applyId");
            onReviewResult(true,event.getResult(),applyId);
        }else if(cmd.equals("family.applyJoinList")){
            onListResult(true,event.getResult(),false);
        }
    }

    @Override
    public void onError(ErrorEvent event) {
        // Failures are routed like successes, passing the ErrorEvent itself as the result so the
        // handlers can show its message.
        FamilyJsonReader jsonReader=new FamilyJsonReader(event.getParams());
        String cmd=jsonReader.getString("cmd");
        if(TextUtils.isEmpty(cmd)){
            return;
        }
        if(cmd.equals("family.reviewApplyJoin")){
            int applyId=jsonReader.getInt("applyId");
            onReviewResult( false,event,applyId);
        }else if(cmd.equals("family.applyJoinList")){
            onListResult(false,event,false);
        }
    }
}
