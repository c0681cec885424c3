package com.obtalin.dialog;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.http.request.HttpRequest;
import com.http.request.HttpError;
import com.obtalin.R;
import com.obtalin.event.EventMessage;
import com.obtalin.component.RatingBar;
import com.obtalin.manager.BannerRequestManager;
import com.obtalin.model.gson.EventDataInfo;
import com.obtalin.util.ToastUtils2;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bottom dialog for an event entry. Type 1 shows the user's rating, rank and comment count. Other
 * types show a star picker, and type 3 shows only a hint without stars. Rating results arrive
 * through BannerRequestManager.
 */
public class RatingDialog extends DialogFragment implements View.OnClickListener,BannerRequestManager.EventListener{

	public static RatingDialog newInstance(int type,long songId,EventDataInfo data){
		RatingDialog instance = new RatingDialog();
		Bundle args = new Bundle();
		args.putInt("show_type", type);
		args.putLong("songId",songId);
		args.putParcelable("data", data);
		instance.setArguments(args);
		return instance;
	}
	
	private ViewStub commentStub;
	private ViewStub noCommentStub;
	private View noCommentView;
	private TextView rankView;
	private TextView commentCountView;
	private ImageView decorationsView;
	private long songId;
	private DisplayMetrics displayMetrics;
	private EventDataInfo eventData;
	/**
	 * Stays 2, the star picker, when no arguments are given.
	 */
	private int showType = 2;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle_Transparent);
		displayMetrics = getResources().getDisplayMetrics();
		Bundle args = getArguments();
		if (args != null) {
			eventData = args.getParcelable("data");
			songId = args.getLong("songId");
			showType = args.getInt("show_type");
		}
		// Registered before the view exists. The dismiss listener removes it again.
		HttpRequest request = new HttpRequest();
		request.addCmd("event.judge");
		BannerRequestManager.getInstance().addListener(this, request);
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_rating, container,false);
	}

	@Override
	public void onViewCreated(View view,@Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		//关闭按钮
		findView(R.id.img_close).setOnClickListener(this);
		decorationsView = (ImageView) findView(R.id.img_decorations);
		commentStub = (ViewStub) findView(R.id.vs_comment);
		noCommentStub = (ViewStub) findView(R.id.vs_no_comment);
		setupContent();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Window size and gravity are applied here because the dialog window exists by onResume.
		Window window = getDialog().getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = displayMetrics.widthPixels;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.BOTTOM;
		// Every dismissal removes the judge listener and posts event 1064 with no data.
		getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The state-loss variant does not throw when state has already been saved.
				dismissAllowingStateLoss();
				BannerRequestManager.getInstance().removeListener(RatingDialog.this);
				EventBus.getDefault().post(new EventMessage(1064,null));
			}
		});
		getDialog().getWindow().setAttributes(lp);
	}
	
	private <T extends View> T findView(int id){
		return (T) getView().findViewById(id);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_close:
			dismissAllowingStateLoss();
			break;

		default:
			break;
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Committed allowing state loss, so showing the dialog after the host has saved its state
		// does not throw.
		FragmentTransaction beginTransaction = manager.beginTransaction();
		beginTransaction.add(this, tag);
		beginTransaction.commitAllowingStateLoss();
	}
	
	/**
	 * 显示排名
	 */
	private void showRank(int rank){
		// Colors the text red from the "%s" position to the end. With "Rank %s" and rank 12, "12"
		// starts at index 5 and is red. The format must contain "%s".
		ForegroundColorSpan span = new ForegroundColorSpan(Color.RED);
		String format = this.getString(R.string.format_my_current_rank);
		int index = format.indexOf("%s");
		SpannableString string = new SpannableString(String.format(format, rank));
		string.setSpan(span, index, string.length(), 0);
		rankView.setText(string);
	}
	
	/**
	 * 显示评论数量
	 */
	private void showCommentCount(int count){
		commentCountView.setText(getString(R.string.format_has_comment, count));
	}
	
	/**
	 * 评分对话框内容
	 */
	private void setupContent(){
		// eventData must be non-null here, since it comes from the "data" argument.
		if (showType == 1) {//已经参与
			decorationsView.setVisibility(View.VISIBLE);
			// A ViewStub can inflate only once, so each branch can run at most once per dialog.
			View commentView = commentStub.inflate();
			rankView = (TextView) commentView.findViewById(R.id.tv_current_level);
			commentCountView = (TextView) commentView.findViewById(R.id.tv_total_comment);
			RatingBar star = (RatingBar) commentView.findViewById(R.id.rb_star);
			// Read-only display of the user's earlier rating.
			star.setClickable(false);
			Drawable star_press_Dr = getResources().getDrawable(R.drawable.dlg_rating_star_press);
			int starWidth = star_press_Dr.getIntrinsicWidth();
			// Star size follows the fill drawable's natural width.
			star.setStarImageSize(starWidth);
			star.setStarFillDrawable(star_press_Dr);
			Drawable star_normal_Dr = getResources().getDrawable(R.drawable.dlg_rating_star_normal);
			star.setStarEmptyDrawable(star_normal_Dr);
			star.setStar(eventData.myStar);
			
			showRank(eventData.rank);
			showCommentCount(eventData.judgeCount);
		}else{
			decorationsView.setVisibility(View.INVISIBLE);
			noCommentView = noCommentStub.inflate();
			TextView hintView = (TextView) noCommentView.findViewById(R.id.tv_hint);
			RatingBar star = (RatingBar) noCommentView.findViewById(R.id.rb_star);
			Drawable star_press_Dr = getResources().getDrawable(R.drawable.dlg_rating_star_press);
			int starWidth = star_press_Dr.getIntrinsicWidth();
			star.setStarImageSize(starWidth);
			star.setStarFillDrawable(star_press_Dr);
			Drawable star_normal_Dr = getResources().getDrawable(R.drawable.dlg_rating_star_normal);
			star.setStarEmptyDrawable(star_normal_Dr);
			star.setClickable(true);
			star.setOnRatingChangeListener(new RatingBar.OnRatingChangeListener() {
				
				@Override
				public void onRatingChange(int newRating) {
					//点击评论星级
					eventData.myStar = newRating;
					BannerRequestManager.getInstance().judge(eventData.issue, songId, newRating);
				}
			});
			// Type 3 hides the stars, so no rating can be sent from this dialog.
			if (showType == 3) {
				hintView.setText(getString(R.string.event_comment_no_star));
				star.setVisibility(View.GONE);
			}else{
				hintView.setText(getString(R.string.event_comment_need_you));
				star.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onJudgeSuccess(String tag, Object data) {
		JSONObject obj = (JSONObject) data;
		// Only code 0 counts as success. "data" holds a JSON string that is parsed a second time.
		if (obj!= null && obj.optInt("code") == 0) {
			JSONObject jsonObject;
			String dataJson = obj.optString("data");
			try {
				jsonObject = new JSONObject(dataJson);
				//评论成功
				eventData.score = jsonObject.optInt("score");
				eventData.rank = jsonObject.optInt("rank");
				// Local counts are adjusted without a refetch: one more comment, one fewer
				// remaining judgement.
				eventData.judgeCount ++;
				eventData.judgeNum --;
				switchToCommentMode();
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
	}

	@Override
	public void onJudgeFailure(String tag, HttpError error) {
		// Clears the star set before the failed request.
		eventData.myStar = 0;
		ToastUtils2.showToast(R.string.event_comment_faiture);
	}
	
	/**
	 * Inflates the comment stub and hides the star picker. The comment count shown already
	 * includes the increment from onJudgeSuccess.
	 */
	private void switchToCommentMode(){
		showType = 1;
		setupContent();
		noCommentView.setVisibility(View.GONE);
	}
}
