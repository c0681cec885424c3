/*
 * Collects an email and an account name and posts a password reset request to a fixed endpoint,
 * then reports the result in a dialog. The submit button is enabled only while the email matches
 * isValidEmail; on click the account is checked too before doCheckEmail queues the task and shows
 * a cancellable loading dialog. onHttpTaskResponse closes that dialog and shows either a success
 * alert that closes the screen or an error alert that keeps it open for another try.
 */
package com.obtalin.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.http.HttpJsonResponse;
import com.obtalin.R;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.task.TaskConst;
import com.obtalin.url.URLParam;
import com.obtalin.util.Alert;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.task.HttpJsonTask;
import com.task.TaskManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ResetPasswordActivity extends BaseActivity implements HttpJsonTask.HttpResponseHandler {
	Button btn_commit=null;
	EditText et_email=null,et_account=null;
	ImageView iv_clear_email=null;
	AlertLoadingDialog loadingDialog = null;
	AlertDialog alertDialog = null;
	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		
		getCustomActionBar().setTitle(R.string.forgot_passwrod); 
		
		btn_commit = findButtonById(R.id.btn_commit);
		
		et_email = findEditTextById(R.id.et_email);
		et_account = findEditTextById(R.id.et_account);
		et_email.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);//set InputType to Email
		
		iv_clear_email = findImageViewById(R.id.iv_clear_email);
		iv_clear_email.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				et_email.setText("");
			}
		});
		
		et_email.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on each edit so the submit button and the clear icon follow the current
				// trimmed email.
				checkCommitButtonEnabled();
				String email = et_email.getText().toString().trim();
				iv_clear_email.setVisibility(Util.isEmptyStr(email) ? View.GONE : View.VISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable editable) {}
		});
		
		btn_commit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBtnCommitClicked();
			}
		});
	}
	
	public boolean isValidEmail(String email){
		Pattern p = Pattern.compile("[a-zA-Z0-9._-]+@.+\\.[a-z]+");
		Matcher m = p.matcher(email);
		return m.matches();
	}
	
	/**
	 * Checks in order: email format first, then an account of at least 6 characters after
	 * trimming; only when both pass is the request sent.
	 */
	public void onBtnCommitClicked(){
		String email = et_email.getText().toString().trim();
		if(!isValidEmail(email))
	        TipHelper.showLong(R.string.pls_input_right_email_format);
		else{
			String account = et_account.getText().toString().trim();
			if(Util.isEmptyStr(account) || account.length() < 6){
				TipHelper.showLong(R.string.pls_input_right_account_format);
			}else{
		    	doCheckEmail(email,account);
			}
		}
    }
	
	public void showLoading(){
		// Cancelling the dialog removes the queued task by its RESET_PASSWORD id, so no response
		// dialog follows.
		loadingDialog = Alert.showLoading(R.string.checking_email, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				TaskManager.getInstance().delTask(TaskConst.RESET_PASSWORD);
			}
		});
	}
	
	/**
	 * Safe to call when no dialog is showing; clears the field so a later call does nothing.
	 */
	public void dismissLoading()
    {
    	if( loadingDialog!=null ){
    		loadingDialog.dismiss();
    		loadingDialog = null;
        }
    }
	
	public void checkCommitButtonEnabled()
    {
        String strEmail = et_email.getText().toString().trim();

        // Both conditions must hold; the regex alone already rejects an empty string.
        boolean btnCommitEnabled = !Util.isEmptyStr(strEmail) && isValidEmail(strEmail);
        Button btnCommit = findButtonById(R.id.btn_commit);
        btnCommit.setEnabled(btnCommitEnabled);
    }
	
	/**
     * Sends the password reset request for the given email and account.
     */
    public void doCheckEmail(String email,String account)
    {
    	URLParam urlParam = new URLParam("user._resetPassword");
    	urlParam.addParam("email", email);
    	urlParam.addParam("account", account);
    	String paramStr = urlParam.outputBase64Encode(false,true);

        // Sent as POST with the encoded parameter string; responses come back to
        // onHttpTaskResponse through setHandler(this).
        HttpJsonTask task = new HttpJsonTask(TaskConst.RESET_PASSWORD, "http://api.app.example/?param=", "POST", paramStr);
        task.setHandler(this);
        TaskManager.getInstance().addTask(task);
        
        // Shown after the task is queued; dismissLoading in the response handler closes it.
        showLoading();
    }
    
    public void dismissAlertDialog(){
        if( alertDialog != null ) {
        	alertDialog.dismiss();
        	alertDialog = null;
        }
    }

	@Override
	public void onHttpTaskResponse(int taskName, int retCode, JSONObject data) {
		// Only the reset task is handled; other task ids are ignored.
		if(TaskConst.RESET_PASSWORD == taskName){
			dismissLoading();
			HttpJsonResponse resp = new HttpJsonResponse(data);
			if( resp.isSuccess() ){
				// On success, pressing OK closes the whole screen; on failure it only closes the
				// alert so the form can be resubmitted.
				alertDialog = Alert.show(R.string.title_tip, R.string.reset_password_request_ok, R.string.ok, new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						ResetPasswordActivity.this.finish();
					}
				});
			}else{
				alertDialog = Alert.show(R.string.title_tip, R.string.reset_password_request_error, R.string.ok, new View.OnClickListener(){
					@Override
					public void onClick(View view) {
			        	dismissAlertDialog();
					}
				});
			}
		}
	}
}
