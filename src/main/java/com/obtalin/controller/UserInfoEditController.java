/*
 * Runs the profile edit screen: it fills the views from a UserInfo, then turns each row tap into
 * an editor, which is an inline fragment for nickname and signature and a dialog for sex, area,
 * birthday and photo source. Each accepted change updates the label, the manager's own-info copy
 * and usually mUserInfo, then queues an UploadUserInfoTask that carries the uid, the changed field
 * and, for most fields, the current sex. An avatar change goes from camera or gallery to a crop
 * activity, then a size check, then an UploadPhotoTask whose callback closes the loading dialog
 * and either posts an event or offers a retry. mState records which inline editor is open, and a
 * delayed runnable redraws the header and save button to match it. The host must pass its
 * onActivityResult calls in, and isFragmentShow and popFragment expose the editor state to it.
 */
package com.obtalin.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.database.RcProvider;
import com.database.model.Area;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.event.ClientEvent;
import com.obtalin.fragments.AreaDialogFragment;
import com.obtalin.fragments.ContentEditFragment;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.manager.LoginManger;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.task.UploadPhotoTask;
import com.obtalin.task.UploadUserInfoTask;
import com.obtalin.template.OnUploadListener;
import com.obtalin.util.Alert;
import com.obtalin.util.IntentHelper;
import com.obtalin.util.TipHelper;
import com.task.TaskManager;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * One instance receives the row and save-button clicks, the photo-source list clicks, the avatar
 * upload result and the date-picker result.
 */
public class UserInfoEditController extends BaseController implements View.OnClickListener,
		AttenDialogFragment.OnItemClickListener, OnUploadListener, DatePickerDialog.OnDateSetListener {
	private static final String TAG = UserInfoEditController.class.getSimpleName();
	private static final int SEX_ACTION_ID = 4097;
	private static final int PHOTO_ACTION_ID = 4096;
	/**
	 * mState is 0 while no inline editor is shown, 1 for nickname and 2 for signature; the
	 * runnable, the save button and popFragment all branch on it.
	 */
	private static final int STATE_NICK = 1;
	private static final int STATE_SIGN = 2;

	/**
	 * The activity's layout must already be inflated, because initData looks up views at once;
	 * mDateFormat is set first because initData uses it.
	 */
	public UserInfoEditController(FragmentActivity activity, UserInfo userInfo) {
		mActivity = activity;
		mUserInfo = userInfo;
		mDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		initData(activity);
	}

	protected void initData(Activity activity) {
		UserInfo userInfo = mUserInfo;
		ImageView avatarIcon = (ImageView) activity.findViewById(R.id.me_edit_avatar_icon);
		TextView nickTv = (TextView) activity.findViewById(R.id.me_edit_nick_content);
		TextView areaTv = (TextView) activity.findViewById(R.id.me_edit_addr_content);
		TextView birthdateTv = (TextView) activity.findViewById(R.id.me_edit_birthday_content);
		TextView signTv = (TextView) activity.findViewById(R.id.me_edit_sign_content);
		TextView sexTv = (TextView) activity.findViewById(R.id.me_edit_sex_content);
		mIdTv = (TextView)activity.findViewById(R.id.me_edit_id_content);
		mTitleView = (TextView) activity.findViewById(R.id.action_title);

		signTv.setText(userInfo.getSign());
		nickTv.setText(userInfo.getNick());
		areaTv.setText(userInfo.getAreaName());
		sexTv.setText(UserInfo.getSexString(userInfo.getSex()));
		mIdTv.setText(String.valueOf(userInfo.getUid()));
		// 设置生日时间
		Date date = userInfo.getBirthday();
		// A missing birthday shows "-"; otherwise it is shown as yyyy-MM-dd, the same format
		// saveBirthday later writes back.
		if (userInfo.getBirthday() == null) {
			birthdateTv.setText("-");
		} else {
			// 格式化生日
			birthdateTv.setText(mDateFormat.format(date));
		}
		// 设置头像
		ImageLoader.getInstance().displayImage(userInfo.getAvatarUrl(), avatarIcon,
				AppApplication.getContext().getAvatarOptions());

		// 获取
		mNameEt = nickTv;
		mSignEt = signTv;
		mDateTv = birthdateTv;
		mSexTv = sexTv;
		mAreaTv = areaTv;
		mAvatarView = avatarIcon;
		// 签名布局
		activity.findViewById(R.id.me_edit_sign_layout).setOnClickListener(this);
		// 昵称布局
		activity.findViewById(R.id.me_edit_nick_layout).setOnClickListener(this);
		// 地区布局
		activity.findViewById(R.id.me_edit_addr_layout).setOnClickListener(this);
		// 生日布局
		activity.findViewById(R.id.me_edit_birthday_layout).setOnClickListener(this);
		// 头像布局
		activity.findViewById(R.id.me_edit_avatar_layout).setOnClickListener(this);
		// 性别布局
		activity.findViewById(R.id.me_edit_sex_layout).setOnClickListener(this);

		// 添加保存布局
		mRightTv = (TextView) activity.findViewById(R.id.action_menu);
		mRightTv.setOnClickListener(this);
	}

	private TextView mNameEt;
	private TextView mSignEt;
	private TextView mDateTv;
	private TextView mSexTv;
	private TextView mAreaTv;
	private TextView mIdTv;
	private TextView mRightTv;
	private TextView mTitleView;
	protected ContentEditFragment mContentFragment;
	private int mState;

	@Override
	public void onClick(View v) {
		// Row taps open an editor; only action_menu commits a value, and it does so from the
		// inline fragment that is currently open.
		switch (v.getId()) {
			case R.id.me_edit_sex_layout:
				// 显示性别设置对话框
				showSexDialog();
				break;
			case R.id.me_edit_nick_layout:
				replaceFragment(STATE_NICK);
				break;
			case R.id.action_menu:
				// 得到编辑框内容
				String content = mContentFragment.getEditString();

				// mContentFragment must be set, which means replaceFragment has run; an empty
				// nickname is rejected with a tip and the editor stays open, but a signature may
				// be saved empty.
				if (mState == STATE_NICK) {
					if (content == null || content.length() == 0) {
						TipHelper.showShort(R.string.nick_cannot_empty, Gravity.CENTER);
						return;
					}
					// 保存昵称
					mUserInfo.setNick(content);
					mNameEt.setText(content);

					// 发送昵称改变消息
					UserInfo userInfo = new UserInfo();
					// The uploaded object holds only the new nickname and the current sex; upload
					// adds the uid before it is queued.
					userInfo.setNick(content);
					userInfo.setSex(mUserInfo.getSex());
					UserInfoManager.getInstance().getMyInfo().setNick(content);
					// 同时修改LoginManger中的昵称
					LoginManger.ins().updateNick(UserInfoManager.getInstance().getMyAccount(), content);
					// Only the nickname path also updates the stored login record and posts
					// B_MY_INFO_UPDATE; the signature path changes only the local copies before
					// uploading.
					EventBus.getDefault().post(new ClientEvent(ClientEvent.B_MY_INFO_UPDATE, null));
					upload(userInfo);
				} else {
					mUserInfo.setSign(content);
					mSignEt.setText(content);
					UserInfo userInfo = new UserInfo();
					userInfo.setSign(content);
					userInfo.setSex(mUserInfo.getSex());
					UserInfoManager.getInstance().getMyInfo().setSign(content);
					upload(userInfo);
				}
				// 回退
				popFragment();
				break;
			case R.id.me_edit_sign_layout:
				replaceFragment(STATE_SIGN);
				break;
			case R.id.me_edit_addr_layout:
				// 显示地址选择
				showAreaDialog();
				break;
			case R.id.me_edit_birthday_layout:
				// 显示生日选择
				showDateDialog(mUserInfo);
				break;
			case R.id.me_edit_avatar_layout:
				// 显示头像修改对话框
				showPhotoDialog();
				break;
		}
	}

	/**
	 * @param state
	 *            1昵称，2个性签名
	 */
	public void replaceFragment(int state) {
		// 启动一个事务
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		// Only states 1 and 2 build a fragment, and the signature editor also gets Gravity.BOTTOM.
		ContentEditFragment fm = null;
		switch (state) {
			case STATE_NICK:
				// 更换编辑框
				fm = ContentEditFragment.newFragment(mUserInfo.getNick(), getString(R.string.set_nick));
				break;
			case STATE_SIGN:
				fm = ContentEditFragment.newFragment(mUserInfo.getSign(), getString(R.string.set_sign), Gravity.BOTTOM);
				break;
		}
		// mState is set before the delayed runnable runs, so that the runnable picks the matching
		// title and shows the save button.
		mState = state;
		ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_right_out, R.anim.slide_left_in, R.anim.slide_right_out);
		ft.replace(R.id.container, fm);
		ft.addToBackStack(null);
		// Because the transaction joins the back stack, popFragment's popBackStack returns to the
		// profile rows.
		ft.commitAllowingStateLoss();

		// 显示右边按钮
		mHandler.removeCallbacks(mRunnable);
		// commitAllowingStateLoss schedules the transaction rather than running it, so the 300 ms
		// delay gives the new fragment time to attach before showInputPanel is called; removing
		// pending callbacks first keeps quick taps from queuing stale header updates.
		mHandler.postDelayed(mRunnable, 300);

		// 保存正在编辑的内容的fragment
		mContentFragment = fm;
	}

	private Handler mHandler = new Handler();

	private Runnable mRunnable = new Runnable() {
		@Override
		public void run() {
			// State 0 hides the save button and restores the screen title; any other state shows
			// the button, opens the keyboard on the editor and sets its title.
			if (mState == 0) {
				mRightTv.setVisibility(View.INVISIBLE);
				mTitleView.setText(R.string.my_info);
			} else {
				mRightTv.setVisibility(View.VISIBLE);
				mContentFragment.showInputPanel();
				if (mState == STATE_NICK) {
					mTitleView.setText(R.string.set_nick);
				} else if (mState == STATE_SIGN) {
					mTitleView.setText(R.string.set_sign);
				}
			}
		}
	};

	private void showSexDialog() {
		// 显示性别设置对话框
		AlertDialog.Builder build = new AlertDialog.Builder(mActivity);
		final String[] ary = getResources().getStringArray(R.array.sexes);
		build.setItems(ary, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// List item 0 stores sex 1 and item 1 stores sex 0; in either case the label shows
				// the chosen string, even when saveSex finds no change.
				switch (which) {
					case 0:
						// 男
						saveSex(1);
						mSexTv.setText(ary[0]);
						break;
					case 1:
						// 女
						saveSex(0);
						mSexTv.setText(ary[1]);
						break;
					default:
						dialog.dismiss();
						break;
				}
			}
		});
		build.show();
	}

	private void saveSex(int sex) {
		// Picking the value that mUserInfo already holds uploads nothing; otherwise only the sex
		// is sent.
		if (sex != mUserInfo.getSex()) {
			UserInfo userInfo = new UserInfo();
			userInfo.setSex(sex);
			UserInfoManager.getInstance().getMyInfo().setSex(sex);
			upload(userInfo);
		}
	}

	public Resources getResources() {
		return mActivity.getResources();
	}

	/**
	 * 头像修改对话框
	 */
	private void showPhotoDialog() {
		// 修改头像
		AttenDialogFragment dialog = AttenDialogFragment.newInstance(getResources().getStringArray(R.array.photo_arrays),
				null);
		// A tap on an item comes back through onClickItem with its list position.
		dialog.setOnItemClickListener(this);

		// 显示对话框
		FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
		ft.add(dialog, "AttenDialogFragment");
		ft.commitAllowingStateLoss();
	}

	/**
	 * 区域选择结果
	 */
	private String mAreaCode;
	public void showAreaDialog() {
		// 区域信息选择
		String[] Areas = getResources().getStringArray(R.array.areas);
		ContentResolver cr = mActivity.getContentResolver();
		int area = -1, category = -1;
		UserInfo userInfo = mUserInfo;
		String areaCode = userInfo.getAreaCode();
		// Only area codes that begin with "158" can match the special list below; a null code
		// matches nothing.
		boolean isTwUser = areaCode != null && areaCode.startsWith("158");

		// 把台湾特殊处理，必须做到台湾用户进来都显示台湾
		Area[] twAreaIds = UserInfo.getTwAreas();
		// A match in the special list sets category 1 and its index; the last matching entry wins.
		for (int i = 0, s = twAreaIds.length; i < s; i++) {
			Area twArea = twAreaIds[i];
			if (isTwUser && areaCode.equals(twArea.getAreaId())) {
				category = 1;
				area = i;
            }
        }

        Cursor cur = cr.query(
				RcProvider.AREA_CONTENT_URI,
                null, null, null, "area_name ASC");
        // The dialog is built only when the provider returns at least one row; foreignAreaIds is
        // sized from the row count and filled in name order.
        if( cur != null && cur.getCount() > 0 ) {
            Area[] foreignAreaIds = new Area[cur.getCount()];
            cur.moveToFirst();
            int i = 0;
            do {
                Area curArea = new Area(cur);

                // The category < 0 check gives the special list priority, so a provider row with
                // the same code does not override it.
                if( category < 0 && curArea.getAreaId().equals(areaCode)) {
                    category = 0;
                    area = i;
                }
                foreignAreaIds[i++] = curArea;
            } while( cur.moveToNext());

            cur.close();

            // A code found in neither list falls back to category 1, index 0; for example a null
            // area code always opens at that first entry.
            if( category < 0) {
                category = 1;
                area = 0;
            }

            AreaDialogFragment dialog = AreaDialogFragment.createFragment(category, area, getResources().getString(
                            R.string.choose_area), Areas, twAreaIds, foreignAreaIds);
            dialog.setOnAreaChangedListener(new AreaDialogFragment.OnAreaChangedListener() {

				@Override
				public void onChanged(String country, String area, String areaCode) {

					// The foreign label shows the area alone; any other country shows its first
					// two characters, a space and the area, so country must have at least two
					// characters or substring throws.
					if (country.equals(getString(R.string.foreign_area))) {
						mAreaTv.setText(area);
					} else {
						// 选择国家
						String contry = country.substring(0, 2);
						// 设置显示
						mAreaTv.setText(contry + " " + area);
					}
                    // An upload happens only when the picked code differs from the current one;
                    // the label above is refreshed either way.
                    if( !areaCode.equals(mUserInfo.getAreaCode())) {
                        // 修改用户的区域Id
                        UserInfo userInfo = new UserInfo();
                        userInfo.setArea(areaCode);
                        userInfo.setSex(mUserInfo.getSex());
                        UserInfoManager.getInstance().getMyInfo().setArea(areaCode);
                        upload(userInfo);
                    }
					mAreaCode = areaCode;
				}
			});

			// 显示区域选择对话框
			FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
			ft.add(dialog, "AreaDialogFragment");
			ft.commitAllowingStateLoss();
        } else if (cur != null) {
            cur.close();
        }
	}

	private void showDateDialog(UserInfo userInfo) {
		// 修改生日
		Date date = userInfo.getBirthday();
		// 初始化Calendar
		Calendar calendar = Calendar.getInstance();
		// Without a stored birthday the picker opens at year 1970, month index 0, day 1.
		if (date != null) {
			calendar.setTime(date);
		} else {
			calendar.set(1970, 0, 1);
		}
		// 显示当前生日
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// 显示日期选择对话框
		DatePickerDialog dateDialog;
		// Samsung devices on Lollipop or later get a styled stock dialog with no positive-button
		// check, and rely only on setMaxDate; every other device gets the subclass below.
		if (Build.MANUFACTURER.contains("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			dateDialog = new DatePickerDialog(mActivity, R.style.datePick, this, year, month, day);
		} else {
			dateDialog = new DatePickerDialog(mActivity, this, year, month, day) {
				// canDismiss lets an invalid positive click keep the dialog open, because the
				// overridden dismiss does nothing while it is false; each click first resets it to
				// true.
				boolean canDismiss = true;

				@Override
				public void dismiss() {
					if( canDismiss) {
						super.dismiss();
					}
				}

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// A date is valid when it is not after today, compared year, then month, then
					// day; for example, in the current year, if the current month index is 5, then
					// a picked month 6 is rejected, a picked month 4 passes, and month 5 passes
					// only if its day is not later than today.
					canDismiss = true;
					switch (whichButton) {
						case DialogInterface.BUTTON_POSITIVE:
							Calendar c = Calendar.getInstance();
							c.setTimeInMillis(System.currentTimeMillis());
							int currDay = c.get(Calendar.DATE);
							int currMonth = c.get(Calendar.MONTH);
							int currYear = c.get(Calendar.YEAR);

							DatePicker datePicker = getDatePicker();
							boolean valid = false;
							int year = datePicker.getYear();
							if(year < currYear) {
								valid = true;
							} else if( year == currYear) {
								int month = datePicker.getMonth();
								if( month < currMonth) {
									valid = true;
								} else if(month == currMonth) {
									int day = getDatePicker().getDayOfMonth();
									if( day <= currDay) {
										valid = true;
									}
								}
							}

							if( !valid) {
								TipHelper.showShort(R.string.err_date);
								canDismiss = false;
								return;
							}


							break;
                        default:
                            break;
                    }
                    super.onClick(dialog, whichButton);
                }
            };
        }

        // 起个标题
        dateDialog.setMessage("修改生日");

        // Later days are blocked in the picker too, and saveBirthday still clamps any future time.
        dateDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        // 显示对话框
        dateDialog.show();
    }

	protected SimpleDateFormat mDateFormat;

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		saveBirthday(year, monthOfYear, dayOfMonth);
    }

	/**
	 * The picked date is clamped to now if it lies in the future; for example 1970, 0, 1 formats
	 * as "1970-01-01", and the stored value drops the dashes to give "19700101".
	 */
	private void saveBirthday(int year, int monthOfYear, int dayOfMonth) {
		Calendar calendar = Calendar.getInstance();
		calendar.set(year, monthOfYear, dayOfMonth);

		if( calendar.getTimeInMillis() > System.currentTimeMillis()) {
			calendar.setTimeInMillis(System.currentTimeMillis());

		}
		// 显示当前生日
		String birthday = mDateFormat.format(calendar.getTime());
		// 格式化生日表达式
		String birthdayValue = birthday.replace("-", "");

		// The comparison uses the dash-free form, so picking the stored birthday again changes and
		// uploads nothing.
		if(!birthdayValue.equals( mUserInfo.getBirthdayStr())) {
			// 先保存到本地
			mUserInfo.setBirthday(birthdayValue);
			mDateTv.setText(birthday);
			// 请求服务器修改生日
			UserInfo userInfo = new UserInfo();
			userInfo.setBirthday(birthdayValue);
			userInfo.setSex(mUserInfo.getSex());
			upload(userInfo);
			// 设置全局对象生日改变
			UserInfoManager.getInstance().getMyInfo().setBirthday(birthdayValue);
		}
	}

	/**
	 * Every partial update is stamped with the uid; the task's name goes to delTask before
	 * addTask, which keeps a queued task under that name from surviving beside the new one.
	 */
	private void upload(UserInfo userInfo) {
		userInfo.setUid(mUserInfo.getUid());
		UploadUserInfoTask task = new UploadUserInfoTask(userInfo);
		TaskManager.getInstance().delTask(task.getTaskName());
		TaskManager.getInstance().addTask(task);
	}

	@Override
	public void onClickItem(ViewGroup parent, View view, int position, Parcelable info) {

		doPhotoAction(position);

	}

	/**
	 * Position 0 opens the camera, 1 opens the gallery, and any other position does nothing.
	 */
	private void doPhotoAction(int position) {
		switch (position) {
			case 0:
				// 相机
				startCamera();
				break;
			case 1:
				// 相册
				startAlbum();
				break;
			default:
				break;
		}
	}

	/**
	 * 启动相册
	 */
	private void startAlbum() {

		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");

		// 设置标题
		Resources res = AppApplication.getContext().getResources();
		mActivity.startActivityForResult(Intent.createChooser(intent, res.getString(R.string.choose_album)), PICK);
	}

	/**
	 * 启动相机
	 */
	private void startCamera() {
		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes to the fixed temp file at imageUri, and onActivityResult crops
			// that same file.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			mActivity.startActivityForResult(intent, CAMERA);
		} catch (Exception ex) {

		}
	}

	protected void startCropPhoto(Uri uri) {
		// The crop output goes to cropImageUri, and the result comes back under
		// PHOTO_PICKED_WITH_DATA.
		Intent intent = IntentHelper.getCropImageIntent(uri, cropImageUri, -1);
		mActivity.startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}


	private String getString(int resId) {
		return mActivity.getString(resId);
	}

	/**
	 * 上传头像
	 *
	 * @param path
	 */
	private void uploadIcon(String path) {

		// Each attempt, retries included, clears the cancel flag, so onUploaded reports a cancel
		// only when the user pressed cancel during this attempt.
		bUseCanceled = false;

		// With inJustDecodeBounds set, only the width and height are read into options and no
		// bitmap is loaded.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Both sides must be at least MIN_AVATAR_SIZE; for example 800x500 is rejected with a tip,
		// and 600x600 is uploaded.
		if (options.outWidth >= MIN_AVATAR_SIZE && options.outHeight >= MIN_AVATAR_SIZE) {
			// 可以上传
			mPath = path;
			mCurTask = new UploadPhotoTask(path, "user.uploadHeadPortrait", "head");
			mCurTask.setOnUploadListner(this);
			// The loading dialog is created from a posted runnable before the task is queued.
			// onUploaded dismisses it from a later post on the same handler.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// 显示进度条
					mUploadDialog = Alert.showLoading(mActivity, getString(R.string.uploading), new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Cancelling marks the upload as user-aborted, stops the current task
							// and closes the dialog, so the failure callback that follows only
							// logs.
							bUseCanceled = true;
							if (mCurTask != null) {
								mCurTask.cancelTask();
								mCurTask.abort();
							}
							if (mUploadDialog != null) {
								mUploadDialog.dismiss();
							}
							mUploadDialog = null;
						}
					});
				}
			});
			TaskManager.getInstance().addTask(mCurTask);
		} else {
			TipHelper.showLong(R.string.avatar_is_too_small, Gravity.CENTER);
		}

	}

	/**
	 * The flow is gallery or camera, then crop, then upload: a gallery result crops the picked
	 * Uri, a camera result crops the temp file, and a crop result uploads the cropped file. Any
	 * result other than RESULT_OK is ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK && resultCode == Activity.RESULT_OK) {

			Uri selectedImage = data.getData();
			if (selectedImage != null) {
				// 调用本地图片编辑
				startCropPhoto(data.getData());
			}
		} else if (requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
			startCropPhoto(imageUri);
		} else if (requestCode == PHOTO_PICKED_WITH_DATA && resultCode == Activity.RESULT_OK) {
			uploadIcon(CROP_IMAGE_FILE_LOCATION);
		}
	}

	@Override
	public void onUploaded(final int code, final Object data) {
		// Dialog handling is posted to mHandler, so it runs on the handler's thread after the
		// loading dialog that uploadIcon posted there earlier.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mUploadDialog != null) {
					mUploadDialog.dismissAllowingStateLoss();
				}
			}
		});
		// Code 0 means success: data's string is sent as the url together with the local path in
		// B_UPLOAD_AVATAR_OVER, and the avatar view shows the local file.
		if (code == 0) {
			// 保存url
			ContentValues cv = new ContentValues();
			cv.put("url", data.toString());
			cv.put("path", mPath);
			if (mAvatarView != null) {
				mAvatarView.post(new Runnable() {
					@Override
					public void run() {
						ImageLoader.getInstance().displayImage("file://" + mPath, mAvatarView);
					}
				});
			}
			EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPLOAD_AVATAR_OVER, cv));
		} else if (bUseCanceled) {
			LogUtils.d(TAG, "upload avatar task be abort!");
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showRetryDialog(data.toString());
				}
			});
		}
	}

	public void popFragment() {
		// This does nothing when no editor is open; otherwise it resets mState to 0 before
		// popping, so the delayed runnable restores the profile header and hides the save button.
		if( mState != 0) {
			mState = 0;
            mActivity.getSupportFragmentManager().popBackStack();
            // 显示正确的头部
            mHandler.removeCallbacks(mRunnable);
            mHandler.postDelayed(mRunnable, 300);
        }
	}

	public boolean isFragmentShow() {
		return mState != 0;
	}

	/**
	 * Confirming retries with the same mPath, which goes through the size check and the upload
	 * again.
	 */
	private void showRetryDialog(String err) {
		String text = mActivity.getString(R.string.upload_icon_error, err);

		final com.obtalin.dialog.AlertDialog dialog = Alert.show(mActivity, getString(R.string.error), text,
				getString(R.string.ok), getString(R.string.cancel), null, null);

		dialog.setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				uploadIcon(mPath);
			}
		});
	}

	private DialogFragment mUploadDialog;
	// 图片路径
	private String mPath;

	/**
	 * The camera output and the crop output are fixed files in the avatar cache directory, and
	 * each new photo or crop overwrites them.
	 */
	private static final String IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp" + ".jpg";
	private Uri imageUri = Uri.parse("file://" + IMAGE_FILE_LOCATION);
	private static final String CROP_IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp1" + ".jpg";
	private Uri cropImageUri = Uri.parse("file://" + CROP_IMAGE_FILE_LOCATION);

	private static final int PICK = 1001;
	private static final int CAMERA = 1003;
	private static final int PHOTO_PICKED_WITH_DATA = 1006;

	private FragmentActivity mActivity;
	private UserInfo mUserInfo;
	private ImageView mAvatarView;
	private UploadPhotoTask mCurTask = null;
	private boolean bUseCanceled = false;

	/**
	 * The minimum width and height in pixels that uploadIcon accepts for an avatar.
	 */
	private static final int MIN_AVATAR_SIZE = 600;
	private Bitmap mIconBit;
}
