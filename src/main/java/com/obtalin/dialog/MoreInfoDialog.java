/*
 * A bottom-anchored, full-width "more" menu dialog that sets up the children of a GridLayout from
 * creation arguments. The arguments are read in onCreate, and onViewCreated then configures each
 * grid child: the favorite item's text, the red-wallet item with its icon and optional countdown,
 * the own-entry item, and comment-count badges. Every child reports clicks to the host activity
 * through OnMenuItemClickListener, using its grid index. While the dialog is registered on the
 * default EventBus, a favorite-result event refreshes item 0. The countdown is driven by
 * countdownHandler, which posts one message per second, and the dismissed flag stops it once the
 * dialog closes.
 */
package com.obtalin.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.event.EventData;
import com.obtalin.util.ViewUtils;
import com.utils.Logger;

import de.greenrobot.event.EventBus;

public class MoreInfoDialog extends BaseCustomDialog implements View.OnClickListener{

	/**
	 * Set to true by either dismiss path. The countdown handler checks it so that messages still
	 * queued after closing do nothing.
	 */
	private boolean isFavorite;
	private boolean dismissed;
	/**
	 * A value of -1, the default when the argument is absent, hides every comment badge. Any value
	 * of zero or more shows the badge with that number.
	 */
	private int commentCount;
	private boolean haveRedWallet;
	private boolean redWalletEmpty;
	/**
	 * Seconds left before the red wallet opens. onCreate has already reduced this by one and
	 * clamped it at 0.
	 */
	private int countTime;
	
	private TextView timeView;
	private GridLayout menuLayout;
	
	private OnMenuItemClickListener listener;
	/**
	 * Grid child positions. Child 2 holds the red-wallet item with its countdown text, and child 6
	 * is visible only for the user's own entry.
	 */
	private final int timeMenuIndex = 2;
	private final int mineMenuIndex = 6;
	/**
	 * Each message carries the seconds still to show as its obj. The handler parses that with
	 * toString, shows the number, and reposts the value minus one. For example, 2 shows "2", then
	 * "1", then "0", and then -1 ends the countdown.
	 */
	private Handler countdownHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (dismissed) {
				return;
			}
			int cd = Integer.parseInt(msg.obj.toString());
			// The views are looked up again from the layout on every tick, not taken from the
			// fields.
			menuLayout = (GridLayout) findView(R.id.ll_menu);
			timeView = (TextView) menuLayout.getChildAt(timeMenuIndex).findViewById(R.id.tv_time);
			TextView redWalletField = (TextView) menuLayout.findViewById(R.id.tv_red_wallet);
			//有倒数
			if (cd >= 0) {
				timeView.setVisibility(View.VISIBLE);
				timeView.setText(String.valueOf(cd));
				cd--;
				// Reposts to this same handler with the decremented value, one second later.
				sendMessageDelayed(countdownHandler.obtainMessage(0, cd), 1000);
			} else {
				//没有倒数
				timeView.setVisibility(View.GONE);
				// When the countdown runs out, the wallet switches to its "available" icon.
				redWalletField.setCompoundDrawables(null, loadDrawable(R.drawable.icon_more_menu_have_red_wallet_), null, null);
			}
		}
		};

	/**
	 * 设置更多菜单加载内容
	 * @param favorite 是否已经收藏
	 * @param commentCount 评委数量
	 * @param haveRedWallet 是否可领红包
	 * @param RedWalletIsEmpty 是否领完（抢完）红包
	 * @param countdownTime 倒数时间
	 * @param mine 是否是自己参赛作品
	 */
	public static MoreInfoDialog newInstance(boolean favorite,boolean haveRedWallet,boolean RedWalletIsEmpty,int countdownTime,int commentCount,boolean mine){
    	// Keys written here are read back in onCreate, except "is_mine", which onViewCreated reads
    	// straight from the arguments.
    	MoreInfoDialog instance = new MoreInfoDialog();
    	Bundle args = new Bundle();
        args.putBoolean("IsFavorite", favorite);
        args.putInt("JudgeCommentCount", commentCount);
        args.putBoolean("have_red_wallet", haveRedWallet);
        args.putBoolean("red_wallet_is_empty", RedWalletIsEmpty);
        args.putInt("count_time_red_wallet", countdownTime);
        args.putBoolean("is_mine", mine);
    	instance.setArguments(args);
    	return instance;
    }
	
	/**
	 * 设置更多菜单加载内容
	 * @param favorite 是否已经收藏
	 * @param commentCount 评委数量
	 * @param haveRedWallet 是否可领红包
	 * @param RedWalletIsEmpty 是否领完（抢完）红包
	 * @param countdownTime 倒数时间
	 */
    public static MoreInfoDialog newInstance(boolean favorite,boolean haveRedWallet,boolean RedWalletIsEmpty,int countdownTime,int commentCount){
    	// Leaves the own-entry menu item hidden.
    	return newInstance(favorite, haveRedWallet, RedWalletIsEmpty, countdownTime, commentCount, false);
    }
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setSize(getDisplayMetrics().widthPixels, WindowManager.LayoutParams.WRAP_CONTENT);
		setGravity(Gravity.BOTTOM);
		Bundle args = getArguments();
		if (args != null) {
			isFavorite = args.getBoolean("IsFavorite",false);
			commentCount = args.getInt("JudgeCommentCount", -1);
			haveRedWallet = args.getBoolean("have_red_wallet", false);
			countTime = args.getInt("count_time_red_wallet", 0);
			// For example, a countdown of 5 becomes 4, which is shown at once and then ticks down
			// each second. A countdown of 0 or below becomes 0, which means no countdown.
			countTime = countTime > 0 ? countTime -1 : 0;
			redWalletEmpty = args.getBoolean("red_wallet_is_empty", false);
			Logger.log("Chat", "RedWalletIsEmpty :" + redWalletEmpty + "  HaveWallet : " + haveRedWallet + "  CountTime : " + countTime);
		}
		// This registration is removed by the dismiss listener set in onViewCreated and again in
		// onDestroyView.
		EventBus.getDefault().register(this);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// If the host activity does not implement the interface, item clicks are ignored.
		if (activity instanceof OnMenuItemClickListener) {
			this.listener = (OnMenuItemClickListener) activity;
		}
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_more, container,false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findView(R.id.tv_close).setOnClickListener(this);
		
		menuLayout = (GridLayout) findView(R.id.ll_menu);
		int childCount = menuLayout.getChildCount();
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View itemView = menuLayout.getChildAt(i);
				if (i ==  timeMenuIndex) {
					timeView = (TextView) ViewUtils.findView(itemView, R.id.tv_time);
					TextView redWalletField = (TextView) ViewUtils.findView(itemView,R.id.tv_red_wallet);
					// When no wallet is available, both the label and the whole item are disabled,
					// so they cannot be clicked.
					redWalletField.setEnabled(haveRedWallet);
					TextView emptyTextView = (TextView) ViewUtils.findView(itemView, R.id.tv_count_empty);
					itemView.setEnabled(haveRedWallet);
					if (haveRedWallet) {
						// There are three wallet states. An emptied wallet shows the "empty"
						// label, a pending wallet shows the waiting icon with the countdown, and
						// an open wallet shows the plain icon.
						if (redWalletEmpty) {
							redWalletField.setCompoundDrawables(null, loadDrawable(R.drawable.icon_more_menu_have_red_wallet_), null, null);
							emptyTextView.setVisibility(View.VISIBLE);
						}else{
							emptyTextView.setVisibility(View.GONE);

							if (countTime > 0) {
								redWalletField.setCompoundDrawables(null, loadDrawable(R.drawable.icon_more_menu_have_red_walletwating_), null, null);
								timeView.setVisibility(View.VISIBLE);
								timeView.setText(String.valueOf(countTime));
								// The first number is shown right away. startCountdown schedules
								// the next, lower value.
								startCountdown(countTime);
							}else{
								redWalletField.setCompoundDrawables(null, loadDrawable(R.drawable.icon_more_menu_have_red_wallet_), null, null);
								timeView.setVisibility(View.GONE);
							}
						}
					}else{
						timeView.setVisibility(View.GONE);
						redWalletField.setCompoundDrawables(null, loadDrawable(R.drawable.icon_more_menu_not_red_wallet_), null, null);
					}

				}else if (mineMenuIndex == i) {
					Bundle args = getArguments();
					if (args.getBoolean("is_mine")) {
						itemView.setVisibility(View.VISIBLE);
					}else{
						itemView.setVisibility(View.GONE);
					}

				}
				// This applies to any grid child that contains a tv_last_count view, not only to
				// particular indices.
				if (itemView.findViewById(R.id.tv_last_count) != null) {
					TextView commentTextView = (TextView) itemView.findViewById(R.id.tv_last_count);
					if (commentCount >= 0) {
						commentTextView.setVisibility(View.VISIBLE);
					}else{
						commentTextView.setVisibility(View.INVISIBLE);
					}
					commentTextView.setText(String.valueOf(commentCount));
				}
				// The click listener below reads this tag to report the item's grid position.
				itemView.setTag(i);
				itemView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int index = (Integer) v.getTag();
						if (listener != null) {
							listener.onItemClick(index, v, MoreInfoDialog.this);
						}
					}
				});
			}
		}
		
		// Child 0 is the favorite toggle. Its label shows the action that a click would take.
		setMenuText(0, getString(isFavorite ? R.string.cancel_favorite : R.string.favorite));
		getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stops the onEventMainThread callbacks once the dialog is closed.
				EventBus.getDefault().unregister(MoreInfoDialog.this);
			}
		});
	}
	

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.tv_close:
			dismiss();
			break;
		}
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}
	
	/**
	 * The text is changed only when the grid child is itself a TextView. An out-of-range index or
	 * a container view is ignored.
	 */
	private void setMenuText(int index, String text) {
		View childAt = menuLayout.getChildAt(index);
		if (childAt != null && childAt instanceof TextView) {
			((TextView) childAt).setText(text);
		}
	}
	
	private void setMenuEnabled(int index, boolean enabled) {
		View childAt = menuLayout.getChildAt(index);
		childAt.setEnabled(enabled);
	}
	
	/**
	 * EventBus calls this method on the main thread because of its name. For type 2043, the data
	 * is "result,favorite". For example, "0,true" re-enables item 0 and sets its label to
	 * cancel_favorite, while a non-zero result changes nothing.
	 */
	public void onEventMainThread(EventData event) {
		switch (event.type) {
		case 2043:
			String data = event.data.toString();
			String[] split = data.split(",");
			int result = Integer.parseInt(split[0]);
			if (result == 0) {
				setMenuEnabled(0, true);
				isFavorite = Boolean.parseBoolean(split[1]);
				setMenuText(0, getString(isFavorite ? R.string.cancel_favorite : R.string.favorite));
			}
			break;
		}
	}
	
	/**
	 * 倒数
	 */
	private void startCountdown(int remainCD){
		// The initial value has already been shown by the caller, so the first message carries one
		// less.
		countdownHandler.sendMessageDelayed(countdownHandler.obtainMessage(0,remainCD - 1), 1000);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		dismissed = true;
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		dismissed = true;
	}
	
	/**
	 * 加载Drawable
	 */
	private Drawable loadDrawable(int resId){
		Drawable drawable = getResources().getDrawable(resId);
		// The bounds are required because setCompoundDrawables uses the drawable's bounds as they
		// are set. Without them the icon would not appear.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}
	
	/**
	 * Implemented by the host activity. It receives the grid index, the clicked item view and this
	 * dialog.
	 */
	public interface OnMenuItemClickListener{
		void onItemClick(int index,View v,DialogFragment fragment);
	}
}
