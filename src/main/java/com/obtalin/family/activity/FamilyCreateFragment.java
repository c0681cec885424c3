/*
 * Shows the rules for creating a family and lets the user start the creation. When its view is
 * created it requests the setup conditions from the server and shows them in place of the default
 * introduction. The create button asks the server whether the user may create a family. On
 * approval it slides in FamilyEditFragment with id -1 and adds it to the back stack. Both server
 * calls reply through requestHandler to onSuccess or onError, which route on the request's "cmd"
 * parameter.
 */
package com.obtalin.family.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.Response;
import com.obtalin.R;
import com.obtalin.component.LoadingLayout;
import com.obtalin.component.ultraptr.mvc.NetworkUtils;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.fragments.BaseFragment;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.utils.ViewInject;
import com.utils.ViewInjector;

import org.json.JSONObject;

public class FamilyCreateFragment extends BaseFragment implements View.OnClickListener,LoadingLayout.ReloadCallback,FamilyListener {
    /**
     * bindClick makes ViewInjector register this fragment as the click listener for this button
     * and for action_back.
     */
    @ViewInject(bindClick = true,id = R.id.btn_create)
    private Button btn_create;
    @ViewInject(bindClick = true,id = R.id.action_back)
    private ImageView action_back;
    @ViewInject(id = R.id.img_bg)
    private ImageView img_bg;
    @ViewInject(id = R.id.tv_introduction)
    private TextView tv_introduction;
    @ViewInject(id =R.id.loading_layout)
    private LoadingLayout loading_layout;
    @ViewInject(id = R.id.action_title)
    private TextView tv_title;

    private AlertLoadingDialog loadingDialog;
    private FamilyRequestHandler requestHandler;
    private String rulesText = "家族說明：\t\t\n"
                            + "創建家族，將志同道合的歌友們團結一起，組織活動，互相幫助，線下聚會，一起high起來吧！\n\n"
                            + "創建者條件：\n";
    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_family_create,container,false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before any injected view field is used below.
        ViewInjector.inject(this,view,this);
        tv_introduction.setMovementMethod(ScrollingMovementMethod.getInstance());
        loading_layout.setOnReloadCallBack(this);
        tv_title.setText(getString(R.string.family_create));
        requestHandler =  new FamilyRequestHandler(this,this);
        loading_layout.showLoading();
        // The content stays behind the loading state until onConditionsResult calls showContent or
        // showFailure.
        FamilyRequestManager.getInstance().getSetUpConditions(requestHandler);
    }

    public void showLoading(){
        dismissLoading();
        // dismissLoading has just cleared the field, so a fresh dialog is built on each call.
        if(loadingDialog == null){
            loadingDialog = AlertLoadingDialog.newInstance("",false);
        }
        loadingDialog.show(getFragmentManager(),null);
    }
    public void dismissLoading(){
        if(loadingDialog != null){
            loadingDialog.dismissAllowingStateLoss();
            loadingDialog = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_create:
                // With no network the request is not sent and no dialog is shown.
                if(!NetworkUtils.hasNetwork(v.getContext())){
                    ToastUtils2.show(R.string.net_error);
                    return;
                }
                showLoading();
                // The loading dialog stays up until onCheckSetUpResult dismisses it.
                FamilyRequestManager.getInstance().checkSetUp(requestHandler);
                break;
            case  R.id.action_back:
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        FamilyJsonReader jsonReader=new FamilyJsonReader(event.getParams());
        String cmd=jsonReader.getString("cmd");
        // Routes by the "cmd" of the original request to the matching result handler.
        if(cmd.equals("family.checkSetUp")){
            onCheckSetUpResult(true,event.getResult(),false);
        }else if(cmd.equals("family.setUpConditions")){
            onConditionsResult(true,event.getResult(),false);
        }
    }

    @Override
    public void onError(ErrorEvent event) {
        FamilyJsonReader jsonReader=new FamilyJsonReader(event.getParams());
        String cmd=jsonReader.getString("cmd");
        if(cmd.equals("family.checkSetUp")){
            onCheckSetUpResult(false,event,false);
        }else if(cmd.equals("family.setUpConditions")){
            onConditionsResult(false,event,false);
        }
    }

    private void onConditionsResult(boolean isSucc,Object result,boolean flag) {
        if (isSucc) {
            Response response=new Response(result.toString());
            if(response.isSuccess()){
                JSONObject  jsonObject =response.getJson();
                // The conditions text is read from the top level of the reply, not from its data
                // object.
                String jsonTxt=jsonObject.optString("conditions");
               // An empty text keeps the layout's own introduction and leaves img_bg as it was.
               if(!TextUtils.isEmpty(jsonTxt)){
                   tv_introduction.setText(jsonTxt);
                   img_bg.setVisibility(View.VISIBLE);
               }
                loading_layout.showContent();
            }else {
                ToastUtils.show(response.code);
                loading_layout.showFailure();
            }
        } else {
            ToastUtils.show(((ErrorEvent)result).getMessage());
            loading_layout.showFailure();
        }
    }

    @Override
    public void onReload() {
        // Sends the same conditions request again; its result again reaches onConditionsResult.
        FamilyRequestManager.getInstance().getSetUpConditions(requestHandler);
    }

    /**
     * 创建族群的条件判定
     */
    private void onCheckSetUpResult(boolean isSucc,Object result,boolean flag) {
        dismissLoading();
        if (isSucc) {
            Response response=new Response(result.toString());
            if(response.isSuccess()){
                // The edit page is added to the back stack, so the host activity's goBack returns
                // to this page instead of finishing.
                getFragmentManager().beginTransaction().setCustomAnimations(R.anim.slide_left_in,
                        R.anim.slide_right_out,
                        R.anim.slide_left_in,
                        R.anim.slide_right_out).replace(R.id.fl_container2, FamilyEditFragment.newInstance(-1)).addToBackStack(null).commit();
            }else {
                ToastUtils.show(response.code);
            }
        } else {
            ToastUtils.show(((ErrorEvent)result).getMessage());
        }
    }

}
