/*
 * Binds one user's profile to the views of a profile screen and handles that screen's follow,
 * chat, avatar, chorus, menu and level clicks. The constructor finds views in the given activity
 * and inflates two pager pages. It registers on EventBus and shows cached user info at once if
 * there is any. It then asks UserInfoManager for fresh data, and the callback fills the views
 * again through setUserData. Follow and unfollow requests go out through SongDataMgr, and their
 * results come back as ClientEvent on the main thread, where they update mUserInfo's fan flag and
 * the buttons through setFocusView. gc unregisters the listener and clears mContext, and the
 * update callback checks mContext so it drops results that arrive after gc.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.enrique.stackblur.StackBlurManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.activity.PictureActivity;
import com.obtalin.activity.PublishedChorusActivity;
import com.obtalin.adapter.MedalAdapter;
import com.obtalin.adapter.SimplePicAdapter;
import com.obtalin.adapter.SimplePagerAdapter;
import com.obtalin.component.CircleImageView;
import com.obtalin.component.CircleIndicator;
import com.obtalin.component.WrapGridManager;
import com.obtalin.component.WrapStaggeredManager;
import com.obtalin.dialog.AlertDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.MedalInfo;
import com.obtalin.model.PhotoInfo;
import com.obtalin.model.UserInfo;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.obtalin.util.Util;
import com.utils.Utils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Holds the shown user's uid and latest UserInfo, plus the photo and production empty flags that
 * setUserData sets and callers read.
 */
public class UserInfoController extends BaseController implements View.OnClickListener {
    private static final String TAG = UserInfoController.class.getSimpleName();
	private Context mContext;
	private CircleImageView mAvatarView;
	private ImageView mGenderView;
	private TextView mNameTv;
	private TextView mFocusTv;
	private TextView mFanTv;
	private TextView mRcIdTv;
	private TextView mCheckInTv;
	private TextView mFocusView;
	private View mMoreView;
	private TextView mAddrTv;
	private TextView mAgeTv;
	private UserInfo mUserInfo;
	private ViewPager mViewPager;
	private CircleIndicator mIndicator;
	private SimplePagerAdapter mAdapter;
	private int mUid;
	private TextView mTitleView;
	/**
	 * Starts true and stays true until setUserData finds at least one photo.
	 */
	private boolean isPhotoEmpty =true;
	private boolean isProductionEmpty = false;
	private RecyclerView mPhotoView;
    private ImageView ivBg;
    private TextView rbPhoto2;
    private TextView rbProduction2;
    private TextView rbHonnor2;
    private TextView rbPhoto;
    private TextView rbProduction;
    private TextView rbHonnor;
    private View boxAction;
    private TextView btnAttention;
    private View lAttention;
    private TextView btnChat;
    private MedalAdapter medalAdapter;
    private RecyclerView listMedal;
    private TextView honorWallEmpty;
    private View honorWallLoading;
    private ImageView ivLevel;

    /**
     * The order matters: initMedalWall and initViewPager create the views that setUserData writes
     * to, and mContext must be set before the cached setUserData call because that method resolves
     * strings and the level drawable through it.
     */
    public UserInfoController(int uid,Activity activity){
        mViewPager = (ViewPager)activity.findViewById(R.id.user_info_content_viewpager);
        mIndicator = (CircleIndicator)activity.findViewById(R.id.user_info_content_indicator);
        ivBg = (ImageView)activity.findViewById(R.id.iv_bg);
        boxAction = activity.findViewById(R.id.box_action);
        btnAttention = (TextView) activity.findViewById(R.id.btn_attention);
        lAttention = activity.findViewById(R.id.l_attention);
        btnChat = (TextView) activity.findViewById(R.id.btn_chat);

        rbPhoto = (TextView) activity.findViewById(R.id.rb_photo);
        rbPhoto2 = (TextView) activity.findViewById(R.id.rb_photo2);
        rbProduction = (TextView) activity.findViewById(R.id.rb_production);
        rbProduction2 = (TextView) activity.findViewById(R.id.rb_production2);
        rbHonnor = (TextView) activity.findViewById(R.id.rb_honor);
        rbHonnor2 = (TextView) activity.findViewById(R.id.rb_honor2);

        btnAttention.setOnClickListener(this);
        activity.findViewById(R.id.btn_chat).setOnClickListener(this);
        activity.findViewById(R.id.btn_chorus).setOnClickListener(this);

        mUid = uid;
        mTitleView = (TextView) activity.findViewById(R.id.action_title);
		mPhotoView = (RecyclerView)activity.findViewById(R.id.rcv_photo);
        mPhotoView.setLayoutManager(new WrapStaggeredManager(3));

        initMedalWall(activity);

        mContext = activity;
        initViewPager();
        EventBus.getDefault().register(this);
        // The indicator is attached only after initViewPager has given the pager its adapter.
        mIndicator.setViewPager(mViewPager);
        // A cached copy is shown first, so the page is filled before the network update returns;
        // the update may then call setUserData a second time.
        mUserInfo = UserInfoManager.getInstance().getCacheUserInfo(uid);
        if (mUserInfo != null) {
            setUserData(mUserInfo);
        }
        UserInfoManager.getInstance().updateUserInfo(mUid, new UserInfoManager.OnUserInfoUpdateListener() {
            @Override
            public void onUpdated(int uid, UserInfo userInfo, boolean cache) {
                // A null result shows the failure tip before the mContext check, so the tip also
                // appears after gc has run.
                if (userInfo == null) {
                    TipHelper.showShort(R.string.get_user_info_failed, Gravity.CENTER);
                    return;
                }
                // Drops the result after gc, or when it belongs to a different uid than this
                // controller shows.
                if (mContext == null || uid != mUid) {
                    return;
                }
                mUserInfo = userInfo;
                setUserData(userInfo);
            }
        });
    }

    /**
     * Sets up the honor wall as a 3-wide grid with an empty MedalAdapter; setUserData later gives
     * it the medal list or shows the empty label.
     */
    private void initMedalWall(Activity act) {
        honorWallEmpty = (TextView) act.findViewById(R.id.tv_honor_empty);
        honorWallLoading = act.findViewById(R.id.loading_honor);
        listMedal = (RecyclerView) act.findViewById(R.id.rcv_honor);
        listMedal.setLayoutManager(new WrapGridManager(act, 3));
        medalAdapter = new MedalAdapter();
        listMedal.setAdapter(medalAdapter);
    }

    /**
     * Fills every profile view from userInfo. It can run more than once (cached data, then fresh
     * data); each run overwrites texts and empty flags, but labels are only rewritten when there
     * is data to show.
     */
    private void setUserData(UserInfo userInfo) {
        honorWallLoading.setVisibility(View.GONE);
        String uri = userInfo.getAvatarUrl();
        // The avatar loads asynchronously. When it arrives, it also becomes the source for the
        // blurred background image.
        ImageLoader.getInstance().loadImage(uri, AppApplication.getContext().getAvatarOptions(), new SimpleImageLoadingListener(){
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage == null) {
                    return;
                }
                mAvatarView.setImageBitmap(loadedImage);
                try {
                    int w = loadedImage.getWidth();
                    int h = loadedImage.getHeight();
                    // Blur radius is 5% of the shorter side, with a floor of 10. A 400x300 bitmap
                    // gives 300*0.05 = 15, and a 120x120 bitmap gives 6, which is raised to 10.
                    w = w > h ? h : w;
                    int num = (int) (w * 0.05f);
                    num = num < 10 ? 10 : num;
                    StackBlurManager stackBlurManager = new StackBlurManager(loadedImage);
                    // Any exception from blurring is swallowed, so the background keeps its
                    // previous image while the avatar is still set.
                    ivBg.setImageBitmap(stackBlurManager.process(num));
                } catch (Exception e) {
                }
            }
        });
		mNameTv.setText(userInfo.getNick());
        if (userInfo.getAreaName() != null) {
            mAddrTv.setText(userInfo.getAreaName());
        } else {
            mAddrTv.setText("-");
        }
        // Sex 0 picks the icon_sex_f drawable, and any other value picks icon_sex_m.
        if (userInfo.getSex() == 0) {
            mGenderView.setImageResource(R.drawable.icon_sex_f);
        } else {
            mGenderView.setImageResource(R.drawable.icon_sex_m);
        }

        Resources res = AppApplication.getContext().getResources();

        // Both production labels get the count only when it is positive; otherwise they keep
        // whatever text they had, and only the empty flag changes.
        if (userInfo.songNum > 0) {
            String msg = res.getString(R.string.production_, Util.getNumString(userInfo.songNum));
            rbProduction.setText(msg);
            rbProduction2.setText(msg);
            isProductionEmpty = false;
        } else {
            isProductionEmpty = true;
        }

        Date date = userInfo.getBirthday();
        if (date != null) {
            Calendar birthday = Calendar.getInstance();
            birthday.setTime(date);

            // Calendar months are zero-based, but that does not matter here because only birth and
            // current months are compared with each other.
            int by = birthday.get(Calendar.YEAR);
            int bm = birthday.get(Calendar.MONTH);
            int bd = birthday.get(Calendar.DAY_OF_MONTH);

            long now = System.currentTimeMillis();

            birthday.setTimeInMillis(now);
            int ny = birthday.get(Calendar.YEAR);
            int nm = birthday.get(Calendar.MONTH);
            int nd = birthday.get(Calendar.DAY_OF_MONTH);

            int age = 0;

            // age is used briefly as a flag that is 1 when today's day of month is before the
            // birth day of month.
            if (nd < bd) {
                age++;
            }

            // one year less if this year's birthday has not come yet
            if (nm < bm || (nm == bm && age > 0)) {
                age = 1;
            } else {
                age = 0;
            }

            age = ny - by - age;
            Resources resources = AppApplication.getContext().getResources();
            // A birthday later this year gives 0 (less than a year), and a birthday in a future
            // year gives a negative value (not born).
            if (age >= 1) {
                mAgeTv.setText(age + resources.getString(R.string.age));
            } else if (age >= 0) {
                mAgeTv.setText(R.string.age_less_one_year);
            } else {
                mAgeTv.setText(R.string.not_born);
            }
        } else {
            mAgeTv.setText("-");
        }

        mFocusTv.setText(res.getString(R.string.attention)+ " " + String.valueOf(userInfo.getFocus()));
		mFanTv.setText(res.getString(R.string.fans) + " " + String.valueOf(userInfo.getFans()));

        int shownLevel;
        // Levels above 20 are capped, so level 35 looks up the drawable "singer_level20"; values
        // of 20 or less are used as they are.
        if (userInfo.level > 20) {
            shownLevel = 20;
        } else {
            shownLevel = userInfo.level;
        }

        int resId = Utils.getResId(mContext, "singer_level" + shownLevel, "drawable");
        ivLevel.setImageResource(resId);

		mRcIdTv.setText(mContext.getResources().getString(R.string.rc_id, userInfo.getUid()));
        ivLevel.setOnClickListener(this);
		String sign = userInfo.getSign();
		// A null or empty sign falls back to the left_nothing text instead of the sign prefix.
		if (sign != null && sign.length() != 0) {
			mCheckInTv.setText(res.getString(R.string.sign) + userInfo.getSign());
		} else {
			mCheckInTv.setText(res.getString(R.string.left_nothing));
		}
        mTitleView.setText(userInfo.getNick());

        ArrayList<PhotoInfo> photoInfos = userInfo.mPhotoList;
        // The photo adapter is replaced on each call that has photos. With no photos the old
        // adapter and labels stay, and only isPhotoEmpty becomes true.
        if (photoInfos != null && !photoInfos.isEmpty()) {
			SimplePicAdapter adapter = new SimplePicAdapter(mContext, photoInfos);
			mPhotoView.setAdapter(adapter);
            isPhotoEmpty = false;
            String photoStr = mContext.getString(R.string.many_photo, Util.getNumString(photoInfos.size()));
            rbPhoto.setText(photoStr);
            rbPhoto2.setText(photoStr);
        } else {
            isPhotoEmpty = true;
        }

        setFocusView(userInfo);

        List<MedalInfo> medals = userInfo.medalInfos;
        // Medals refill the shared MedalAdapter from initMedalWall; an empty or null list only
        // shows the empty label and leaves the adapter's old data.
        if (medals != null && !medals.isEmpty()) {
            honorWallEmpty.setVisibility(View.GONE);
            medalAdapter.setData(medals);
            String honnorStr = mContext.getString(R.string.honor_wall_, Util.getNumString(medals.size()));
            rbHonnor.setText(honnorStr);
            rbHonnor2.setText(honnorStr);
        } else {
            honorWallEmpty.setVisibility(View.VISIBLE);
        }
	}
	
	/**
	 * Created on the first showDialog call and reused after that, so its listeners and texts are
	 * built only once.
	 */
	private AlertDialog dlg;
	
	/**
	 * Asks the user to confirm an unfollow. Confirming sends cancelFocus, and the result comes
	 * back as B_CANCEL_FOCUS_OVER. Cancelling re-enables the follow button that onClick disabled
	 * before opening the dialog.
	 */
	public void showDialog() {
		if (dlg == null) {
			String title = mContext.getString(R.string.title_tip);
			String msg = mContext.getString(R.string.cancel_focus);
			String posBtn = mContext.getString(R.string.ok);
			String negBtn = mContext.getString(R.string.cancel);
			final AlertDialog dialog = AlertDialog.newInstance(title, msg, posBtn, negBtn);
			dialog.setPositiveClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						SongDataMgr.getInstance().cancelFocus(mUid);
						dlg.dismissAllowingStateLoss();
					} catch (Exception e) {

					}
				}
			});
			dialog.setNegativeClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						dlg.dismissAllowingStateLoss();
                        btnAttention.setEnabled(true);
					} catch (Exception e) {

					}
				}
			});
			dlg = dialog;
		}
        // The dialog is shown on the activity ActivityManager reports as current, not on mContext.
        FragmentActivity activity = (FragmentActivity) ActivityManager.getInstance().currentActivity();
		dlg.show(activity.getSupportFragmentManager(), "cancelDialog");
	}
	
	public boolean isPhotoEmpty() {
		return isPhotoEmpty;
	}
	
	public boolean isProductionEmpty() {
		return isProductionEmpty;
	}
	
	/**
	 * Lets callers override the flag that setUserData derives from songNum.
	 */
	public void setProductionEmpty(boolean empty) {
		isProductionEmpty = empty;
	}
	
	/**
	 * On the user's own profile, all action views are hidden. For others, the more view is shown
	 * and the follow button is re-enabled. A fan sees only chat, with a different background, and
	 * the follow button is hidden but set to its cancel state. A non-fan sees the follow button,
	 * its container and the chat button.
	 */
	private void setFocusView(UserInfo userInfo) {
		if (mUid == UserInfoManager.getInstance().getMyUid()) {
			mFocusView.setVisibility(View.GONE);
			mMoreView.setVisibility(View.GONE);
            boxAction.setVisibility(View.GONE);
		} else {
            mMoreView.setVisibility(View.VISIBLE);
            btnAttention.setEnabled(true);
			if (userInfo.isFan()) {
				btnChat.setBackgroundResource(R.drawable.btn_trr_gray_selector);
                btnAttention.setVisibility(View.GONE);
                lAttention.setVisibility(View.GONE);
                btnAttention.setText(R.string.cancel_attention);
                btnAttention.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cancel_attention,0,0,0);
			} else {
                btnChat.setBackgroundResource(R.drawable.btn_tlc_gray_selector);
                btnAttention.setVisibility(View.VISIBLE);
                lAttention.setVisibility(View.VISIBLE);
                btnAttention.setText(R.string.attention);
                btnAttention.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_attention,0,0,0);
			}
		}
	}

	/**
	 * Builds the two pager pages: the first holds avatar, name, counts, id, level and the
	 * focus/more views, and the second holds sign, address and age.
	 */
	private void initViewPager() {
		LayoutInflater inflater = LayoutInflater.from(AppApplication.getContext());

		View view = inflater.inflate(R.layout.user_info_layout, null);
		mAvatarView = (CircleImageView)view.findViewById(R.id.user_icon);
		mGenderView = (ImageView)view.findViewById(R.id.gender);
		mNameTv = (TextView)view.findViewById(R.id.user_info_name);
        // Only on Christmas does the first page show the frame view; it is not hidden again
        // otherwise.
        if (Util.isChristmas()) {
            view.findViewById(R.id.iv_frame).setVisibility(View.VISIBLE);
        }
		mFocusTv = (TextView)view.findViewById(R.id.user_info_focus_num);
		mFanTv = (TextView)view.findViewById(R.id.user_info_fans_num);
		mRcIdTv = (TextView)view.findViewById(R.id.user_info_rc_id);
        ivLevel = (ImageView) view.findViewById(R.id.iv_level);

		mFocusView = (TextView)view.findViewById(R.id.user_info_focus);
		mMoreView = view.findViewById(R.id.user_info_more);
		mMoreView.setOnClickListener(this);
		mAvatarView.setOnClickListener(this);

		// This branch only decides whether the focus view gets a click listener; both views are
		// hidden just below whatever the uid, and setFocusView later shows the more view for other
		// users.
		if (mUid == UserInfoManager.getInstance().getMyUid()) {
			mFocusView.setVisibility(View.GONE);
		} else {
			mFocusView.setOnClickListener(this);
		}

        mFocusView.setVisibility(View.GONE);
        mMoreView.setVisibility(View.GONE);

		List<View> views = new ArrayList<View>();
		views.add(view);

		view = inflater.inflate(R.layout.check_in_info_layout, null);
		mCheckInTv = (TextView)view.findViewById(R.id.user_info_checkin_info);
		mAddrTv = (TextView) view.findViewById(R.id.user_info_address);
		mAgeTv = (TextView) view.findViewById(R.id.user_info_age);
		views.add(view);

		mAdapter = new SimplePagerAdapter(views);
		mViewPager.setAdapter(mAdapter);
	}

	/**
	 * EventBus calls this on the main thread for every ClientEvent; events without ContentValues
	 * data are ignored.
	 */
	public void onEventMainThread(ClientEvent event) {
		if (event.data == null || !(event.data instanceof ContentValues)) {
			return;
		}
		ContentValues values = (ContentValues)event.data;
		switch (event.type) {
			// add focus result
			case ClientEvent.B_ADD_FOCUS_OVER:
				// The fan flag is set only on a successful focus for this uid; a failure for this
				// uid only refreshes the view. The failure tip is shown whatever uid the event
				// carries.
				boolean focus = values.getAsBoolean("focus");
				if (focus) {
					int uid = values.getAsInteger("uid");
					if (uid != mUid) {
						break;
					}
					if (mUserInfo != null) {
						mUserInfo.setIsFan(true);
						setFocusView(mUserInfo);
					}
					TipHelper.showShort(R.string.focus_success, Gravity.CENTER);
					break;
				}
				Integer failUid = values.getAsInteger("uid");
				if ((failUid == null || failUid == mUid) && mUserInfo != null) {
					setFocusView(mUserInfo);
				}
				TipHelper.showShort(R.string.focus_failed, Gravity.CENTER);
				break;
			// cancel focus result
			case ClientEvent.B_CANCEL_FOCUS_OVER:
				// On success, the fan flag is cleared only when the event's uid matches this
				// profile. A failure shows its tip whatever the uid, and does not call
				// setFocusView.
				boolean isCancel = values.getAsBoolean("isCancel");
				if (isCancel) {
					int uid = values.getAsInteger("uid");
					if (uid == mUid) {
						if (mUserInfo != null) {
							mUserInfo.setIsFan(false);
							setFocusView(mUserInfo);
						}
					}
				} else {
					TipHelper.showShort(R.string.cancel_focus_failed, Gravity.CENTER);
				}
				break;
		}
	}
	
	/**
	 * Must be called when the screen is torn down. Otherwise the EventBus registration keeps this
	 * controller receiving focus events, and late update callbacks still write to views.
	 */
	public void gc() {
		EventBus.getDefault().unregister(this);
		mContext = null;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Both follow views share this path: guests are stopped first, then data must be
			// loaded. The clicked view is disabled until a result event or the dialog's cancel
			// button runs setFocusView or re-enables it.
			case R.id.user_info_focus:
			case R.id.btn_attention:
				if (LoginController.getInstance().checkGuestLogin(true)) {
					break;
				}
                if (mUserInfo == null) {
                    TipHelper.showShort(R.string.getting_user_info);
                    break;
                }
				// Already a fan means the click is an unfollow, which asks for confirmation first;
				// otherwise addFocus is sent straight away.
				if (mUserInfo.isFan()) {
					v.setEnabled(false);
					showDialog();
				} else {
                    v.setEnabled(false);
					SongDataMgr.getInstance().addFocus(mUid);
				}
                break;
            case R.id.btn_chat:
                if (LoginController.getInstance().checkGuestLogin(true)) {
                    break;
                }
                if (mUserInfo == null) {
                    TipHelper.showShort(R.string.getting_user_info);
                    break;
                }
                IntentHelper.startChatActivity(mUid, mUserInfo.getNick());
                break;
			case R.id.user_icon:
				if (LoginController.getInstance().checkGuestLogin(true)) {
					break;
				}
                if (mUserInfo == null) {
                    TipHelper.showShort(R.string.getting_user_info);
                    break;
                }
				// The avatar viewer gets a one-item list whose only entry's original field holds
				// headRaw.
				ArrayList<PhotoInfo> photoList = new ArrayList<>();
				PhotoInfo photoInfo = new PhotoInfo();
				photoInfo.original = mUserInfo.headRaw;
				photoList.add(photoInfo);
				Intent intent = new Intent(mContext, PictureActivity.class);
				intent.putExtra("infos", photoList);
				mContext.startActivity(intent);
				break;
			case R.id.btn_chorus:
                // Chorus does not check guest login or wait for data, and sends sex 1 when the
                // profile has not loaded yet.
                int sex = 1;
                if (mUserInfo != null) {
                    sex = mUserInfo.getSex();
                }
                intent = new Intent(mContext, PublishedChorusActivity.class);
                intent.putExtra("uid", mUid);
                intent.putExtra("sex", sex);
                mContext.startActivity(intent);
                break;
			case R.id.user_info_more:
                if (LoginController.getInstance().checkGuestLogin(true)) {
                    break;
                }
                // Non-fans get only the private chat item, and fans get the attention_arrays items
                // instead. In the listener, position 0 opens chat and position 1 sends cancelFocus
                // directly, with no confirmation dialog.
                String[] items = {mContext.getString(R.string.private_chat)};
                if (mUserInfo.isFan()) {
                    items = mContext.getResources().getStringArray(R.array.attention_arrays);
                }
                AttenDialogFragment fragment = AttenDialogFragment.newInstance(items, null);
                fragment.setOnItemClickListener(new AttenDialogFragment.OnItemClickListener() {
                    @Override
                    public void onClickItem(ViewGroup parent, View view, int position, Parcelable data) {
                        switch (position) {
                            case 0:
                                IntentHelper.startChatActivity(mUid, mUserInfo.getNick());
                                break;
                            case 1:
                                SongDataMgr.getInstance().cancelFocus(mUid);
                                break;
                        }
                    }
                });
                // The menu fragment is added with commitAllowingStateLoss, so the click does not
                // throw if the activity has already saved its state.
                FragmentManager manager = ((FragmentActivity) mContext).getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.add(fragment, "AttenDialogFragment");
                fragmentTransaction.commitAllowingStateLoss();
                break;
            case R.id.iv_level:
                IntentHelper.startLevelActivity();
                break;
        }
	}
}
