/*
 * Provides the profile edit screen: it reuses the inherited detail layout setup, lets the user
 * clear the nickname and signature, pick sex, birthday and area from dialogs, and replace the
 * avatar by taking a photo and cropping it. A new avatar is uploaded as soon as the crop finishes,
 * through UploadPhotoTask. The text fields are only sent when savePerson copies the "info"
 * argument, marks what changed and queues an UploadUserInfoTask. Each upload reports back through
 * its own onUploaded callback, which dismisses its loading dialog and posts a ClientEvent on
 * EventBus. mPath and mAreaCode carry the user's picks from the dialogs into those later steps.
 */
package com.obtalin.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import com.database.RcProvider;
import com.database.model.Area;
import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.event.ClientEvent;
import com.obtalin.im.fragments.AttenDialogFragment;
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

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoEditFragment extends UserInfoDetailsFragment implements View.OnClickListener,
		AttenDialogFragment.OnItemClickListener,UploadUserInfoTask.OnUploadUserListener,OnUploadListener {
	private static final String TAG = UserInfoEditFragment.class.getSimpleName();
	private static final int PHOTO_ACTION_ID = 4096;
	private static final int SEX_ACTION_ID = 4097;
	/**
	 * Request codes that onActivityResult uses to tell the album picker, the camera and the crop
	 * step apart.
	 */
	private static final int PICK = 1001;
	private static final int CAMERA = 1003;
	private static final int PHOTO_PICKED_WITH_DATA = 1006;
	private static final int CROP_SIZE = 120;
	
	private String mAreaCode;
	private TextView mNameEt;
	private TextView mSignEt;
	private TextView mDateTv;
	private TextView mSexTv;
	private TextView mAreaTv;
	private ImageView mAvatarView;
	/**
	 * The camera writes the full photo here, and the crop step reads it from here.
	 */
	private static final String IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp.jpg";
	/**
	 * The crop step writes its output here, and uploadIcon decodes and uploads this exact path.
	 */
	private static final String CROP_IMAGE_FILE_LOCATION = AppCacheDir.getAvatarCacheDir() + "temp1.jpg";
	private Uri imageUri = Uri.parse("file://" + IMAGE_FILE_LOCATION);
	private Uri cropImageUri = Uri.parse("file://" + CROP_IMAGE_FILE_LOCATION);
	private Bitmap mIconBit;
	/**
	 * Local path of the last avatar sent for upload, reused for a retry, for the avatar-over event
	 * and for the avatar URL in savePerson.
	 */
	private String mPath;
	private DialogFragment mUploadDialog;
	/**
	 * The Handler is bound to the looper of the thread that creates the fragment, so posting to it
	 * moves UI work off the upload callback's thread.
	 */
	private Handler mHandler = new Handler();
	private AlertLoadingDialog mDialog;

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_info_edit, container, false);
		initData(view);
		return view;
	}

	@Override
	protected void initData(View view) {
		// The superclass setup must run first so that inherited fields such as mDateFormat are
		// ready before this subclass binds its own views.
		super.initData(view);
		mNameEt = (TextView)view.findViewById(R.id.me_edit_nick_content);
		mSignEt = (TextView)view.findViewById(R.id.me_edit_sign_content);
		mDateTv = (TextView)view.findViewById(R.id.me_edit_birthday_content);
		mSexTv = (TextView)view.findViewById(R.id.me_edit_sex_content);
		mAreaTv = (TextView)view.findViewById(R.id.me_edit_addr_content);
		mAvatarView = (ImageView) view.findViewById(R.id.me_edit_avatar_icon);
		view.findViewById(R.id.me_edit_sign_del).setOnClickListener(this);
		view.findViewById(R.id.me_edit_nick_del).setOnClickListener(this);
		view.findViewById(R.id.me_edit_addr_layout).setOnClickListener(this);
		view.findViewById(R.id.me_edit_birthday_layout).setOnClickListener(this);
		view.findViewById(R.id.me_edit_avatar_layout).setOnClickListener(this);
		view.findViewById(R.id.me_edit_sex_layout).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.me_edit_sign_del:
			mSignEt.setText("");
			break;
		case R.id.me_edit_avatar_layout:
			showPhotoDialog();
			break;
		case R.id.me_edit_nick_del:
			mNameEt.setText("");
			break;
		case R.id.me_edit_sex_layout:
			showSexDialog();
			break;
		case R.id.me_edit_birthday_layout:
			// The picker starts from the birthday stored in the "info" argument, not from the date
			// currently shown in mDateTv.
			Bundle bundle = getArguments();
			UserInfo info = bundle.getParcelable("info");
			showDateDialog(info);
			break;
		case R.id.me_edit_addr_layout:
			showAreaDialog();
			break;
		}
	}

	private void showSexDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		final String[] sexNames = getResources().getStringArray(R.array.sexes);

		builder.setItems(sexNames, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the first two entries change the text, and any other index just dismisses
				// the dialog.
				switch(which) {
				case 0:
					mSexTv.setText(sexNames[0]);
					break;
				case 1:
					mSexTv.setText(sexNames[1]);
					break;
				default:
					dialog.dismiss();
				}
			}
		});

		builder.show();
	}

	private void showPhotoDialog() {
		// Item positions from this list reach doPhotoAction through onClickItem, where 0 starts
		// the camera and 1 starts the album.
		AttenDialogFragment fragment = AttenDialogFragment.newInstance(getResources().getStringArray(R.array.photo_arrays), null);
		fragment.setOnItemClickListener(this);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(fragment,"AttenDialogFragment");
		// Committing while allowing state loss means the dialog can be added without an exception
		// even after the fragment's state has been saved.
		ft.commitAllowingStateLoss();
	}

	public void showAreaDialog(){
		String[] areaNames = getResources().getStringArray(R.array.areas);
		int chooseGroup = -1;
		int chooseIndex = -1;

		ContentResolver cr = getActivity().getContentResolver();
		UserInfo info = getArguments().getParcelable("info");

		String areaCode = info.getAreaCode();
		// Area codes that start with "158" are looked up only in the Taiwan list, which is group
		// 1. For any other code, both loops leave chooseGroup at -1.
		boolean isTaiwan = areaCode != null && areaCode.startsWith("158");
		Area[] twAreas = UserInfo.getTwAreas();
		int i = 0;
		for(Area area : twAreas) {
			if(isTaiwan && areaCode.equals(area.getAreaId())) {
				chooseGroup = 1;
				chooseIndex = i;
			}
			i++;
		}
		// Provider rows sorted by area_name make up group 0. A match here is taken only if the
		// Taiwan loop found nothing.
		Cursor cursor = cr.query(RcProvider.AREA_CONTENT_URI, null, null,null,"area_name ASC");

		if(null != cursor && cursor.getCount() > 0) {
			int count = cursor.getCount();
			Area[] foreignAreas = new Area[count];
			cursor.moveToFirst();
			i = 0;
			do {
				Area area = new Area(cursor);
				if(chooseGroup < 0 && area.getAreaId().equals(areaCode)) {
					chooseIndex = i;
					chooseGroup = 0;
				}
				foreignAreas[i++] = area;
			}
			while(cursor.moveToNext());
			cursor.close();

			// When no list contains the current code, the dialog opens at the first Taiwan entry.
			if(chooseGroup < 0) {
				chooseGroup = 1;
				chooseIndex = 0;
			}

			AreaDialogFragment fragment = AreaDialogFragment.createFragment(chooseGroup, chooseIndex, getResources().getString(R.string.choose_area),areaNames, twAreas, foreignAreas);
			fragment.setOnAreaChangedListener(new AreaDialogFragment.OnAreaChangedListener() {
				@Override
				public void onChanged(String groupName, String childName, String areaId) {
					if(groupName.equals(getString(R.string.foreign_area))) {
						mAreaTv.setText(childName);
					}
					else {
						// For non-foreign groups, the first two characters of the group name are
						// put before the child name. For example, group "ABCD" with child "X"
						// shows "AB X".
						String area = groupName.substring(0, 2);
						mAreaTv.setText(area + ' ' + childName);
					}
					// savePerson later compares this against the stored area code to decide
					// whether the area changed.
					mAreaCode = areaId;
				}
			});
			fragment.show(getSupportFragmentManager(), "AreaDialogFragment");
		}
		else if(null != cursor) {
			cursor.close();
		}
	}

	private void showDateDialog(UserInfo info){
		Date date = info.getBirthday();
		Calendar calendar = Calendar.getInstance();
		if(date != null) {
			calendar.setTime(date);
		}
		int year = calendar.get(Calendar.YEAR);
		// Calendar months are zero-based, and so are the months DatePickerDialog takes and
		// returns. May 20, 1990 therefore travels as year 1990, month 4, day 20.
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dateDlg = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				saveBirthday(year, monthOfYear, dayOfMonth);
			}
		}, year, month, day);
		dateDlg.setMessage("修改生日");
		dateDlg.show();
	}

	private void saveBirthday(int year, int month, int day){
		Calendar calendar = Calendar.getInstance();
		// The month stays zero-based because Calendar.set uses the same convention as the picker.
		calendar.set(year, month, day);
		String date = mDateFormat.format(calendar.getTime());
		mDateTv.setText(date);
	}

	@Override
	public void onClickItem(ViewGroup container, View item, int position, Parcelable extraData) {
		doPhotoAction(position);
	}
	private void doPhotoAction(int checkItem) {
		switch (checkItem){
		case 0:
			//take pic with camera
			startCamera();
			break;
		case 1:
			//choose pic from album
			startAlbum();
			break;
		}
	}

	private void startAlbum() {
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		i.setType("image/*");
		startActivityForResult(Intent.createChooser(i, AppApplication.getContext().getResources().getString(R.string.choose_album)), PICK);
	}

	private void startCamera() {
		Intent cameraIntent =new Intent("android.media.action.IMAGE_CAPTURE");
		// With EXTRA_OUTPUT set, the camera saves to imageUri. That is why the CAMERA result crops
		// imageUri instead of reading the returned Intent.
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(cameraIntent, CAMERA);
	}

	protected void startCropPhoto(Uri uri) {
		Intent intent = IntentHelper.getCropImageIntent(uri, cropImageUri, -1);
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);

	}

	private void uploadIcon(String path) {
		mUploadDialog = Alert.showNoCancelableLoading(getActivity(), getString(R.string.uploading), null);
		if(mIconBit != null && !mIconBit.isRecycled()) {
			mAvatarView.setImageDrawable(null);
			mIconBit.recycle();
		}
		mIconBit = BitmapFactory.decodeFile(path);
		mAvatarView.setImageBitmap(mIconBit);
		mPath = path;
		UploadPhotoTask photoTask = new UploadPhotoTask(path, "user.uploadHeadPortrait", "head");
		photoTask.setOnUploadListner(this);
		TaskManager.getInstance().addTask(photoTask);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == PICK && resultCode == Activity.RESULT_OK) {
			//choose photo from album
			Uri uri = data.getData();
			LogUtils.d(TAG, "PICK:" + uri.toString());
		}
		else if(requestCode == CAMERA && resultCode == Activity.RESULT_OK) {
			//crop the captured photo
			startCropPhoto(imageUri);
		}
		else if(requestCode == PHOTO_PICKED_WITH_DATA  && resultCode ==Activity.RESULT_OK){
			// The crop result is taken from the fixed crop file, so the returned Intent is
			// ignored.
			uploadIcon(CROP_IMAGE_FILE_LOCATION);
		}
	}

	public static UserInfoEditFragment newFragment(UserInfo info) {
		// Builds the fragment through the superclass factory, which is passed this subclass's
		// instance, and casts the result back.
		return (UserInfoEditFragment) newFragment(info, new UserInfoEditFragment());
	}

	/**
	 * The return value is true as soon as the nickname is not empty. The server's answer arrives
	 * later through onUploaded(String, UserInfo). In the copied UserInfo, a null field means the
	 * value did not change.
	 */
	public boolean savePerson() {
		boolean saved = false;
		CharSequence name = mNameEt.getText();
		if(name == null || name.length() == 0) {
			TipHelper.showShort(R.string.name_empty, Gravity.CENTER);
		}
		else {
			saved = true;
			Bundle bundle = getArguments();
			if(bundle != null) {
				UserInfo oldInfo = bundle.getParcelable("info");
				if(oldInfo != null) {
					UserInfo info = new UserInfo(oldInfo);
					// chechChanged returns null when the text equals the old value, and "" when
					// the user cleared a previously set value. With old nick "Tom", the text "Tom"
					// gives null, and empty text gives "".
					String newString = chechChanged(mNameEt, info.getNick());
					if(null != newString) {
						info.setNick(newString);
					} else {
						info.setNick(null);
					}
					newString = chechChanged(mSignEt, info.getSign());

					if(null != newString) {
						info.setSign(newString);
					} else {
						info.setSign(null);
					}

					if(mAreaCode != null && !mAreaCode.equals(info.getAreaCode())) {
						newString = mAreaTv.getText().toString();
						info.setArea(mAreaCode);
						info.setAreaName(newString);
					}
					else {
						info.setArea(null);
					}

					// This toggle assumes sex is 0 or 1. If the shown text differs from the name
					// for the current value, 1 - sex flips it, so 0 becomes 1.
					if(null != chechChanged(mSexTv, UserInfo.getSexString(info.getSex()))) {
						info.setSex(1 - info.getSex());
					}

					// Any hyphens are removed from the displayed date before it is compared with
					// the stored birthday string. The birthday is only replaced when the two
					// differ.
					newString = mDateTv.getText().toString().replace("-","");
					if (!newString.equals(info.getBirthdayStr())){
						info.setBirthday(newString);
					}

					// mPath is set only after an avatar upload has started in this screen.
					if(mPath != null) {
						info.setAvatarUrl(mPath);
					}

					mDialog = Alert.showNoCancelableLoading(getActivity(), getString(R.string.uploading), null);

					LogUtils.d(TAG, "showNoCancelableLoading");
					UploadUserInfoTask task = new UploadUserInfoTask(info);
					task.setOnUploadUserListener(this);
					TaskManager.getInstance().addTask(task);
				}
			}
		}
		return saved;
	}

	private String chechChanged(TextView et, String oldStr) {
		String ret = null;
		CharSequence cs = et.getText();
		// Empty text counts as a change only when the old value was non-empty, and then it is
		// reported as "". Otherwise empty text and a null old value both give null.
		if(cs == null || cs.length() == 0) {
			if(oldStr != null && oldStr.length() != 0) {
				ret = "";
			}
		}
		else {
			// Non-empty text is returned only when it differs from oldStr, so a null oldStr with
			// any text counts as changed.
			if(!cs.toString().equals(oldStr)) {
				ret = cs.toString();
			}
		}
		return ret;
	}

	@Override
	public void onUploaded(int errorCode, Object errorMsg) {
		// A zero errorCode means errorMsg carries the uploaded URL. Event B_UPLOAD_AVATAR_OVER
		// sends that URL together with the local file path.
		if(mUploadDialog != null) {
			// Dismissing happens whether the upload succeeded or failed, so the non-cancelable
			// loading dialog never stays open.
			mUploadDialog.dismiss();
		}
		if(errorCode == 0) {
			ContentValues values = new ContentValues();
			values.put("url", errorMsg.toString());
			values.put("path", mPath);
			EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPLOAD_AVATAR_OVER, values));
		}
		else {
			// On failure the retry dialog is built through mHandler, so it is created on the
			// fragment's thread rather than in the task callback.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					showRetryDialog(errorMsg.toString());
				}
			});
		}
	}

	private void showRetryDialog(String msg) {
		// The error message is put into the localized upload_icon_error template through its
		// format placeholder.
		String errorString = String.format(getString(R.string.upload_icon_error), msg);
		final com.obtalin.dialog.AlertDialog dialog = Alert.show(getActivity(), getString(R.string.error), errorString, getString(R.string.ok), getString(R.string.cancel), null, null);
		dialog.setPositiveClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//retry
				uploadIcon(mPath);
			}
		});
	}

	@Override
	public void onUploaded(String result, UserInfo info) {
		LogUtils.d(TAG,"onUploaded  :" + result);
		if (mDialog != null){
			mDialog.dismiss();
		}
		boolean uploadResult = false;
		if(result != null) {
			try {
				JSONObject json = new JSONObject(result);
				// Success requires a top-level "code" of 0 and a true "result" inside the "user"
				// object. A null or unparsable reply leaves uploadResult false.
				int code = json.optInt("code");
				if (code == 0){
					uploadResult = json.optJSONObject("user").optBoolean("result",false);
				}
			} catch(JSONException e) {
			}
		}

		if(uploadResult) {
			// Changed fields are written into both the cached "info" argument and the manager's
			// own-user record. Only nick, birthday, area and sign are copied back, and only the
			// ones that are non-null.
			UserInfo oldInfo = getArguments().getParcelable("info");
			UserInfo myInfo = UserInfoManager.getInstance().getMyInfo();
			if(info.getNick() != null) {
				oldInfo.setNick(info.getNick());
				myInfo.setNick(info.getNick());
			}
			if(info.getBirthday() != null) {
				// The birthday is stored as seconds since the epoch, so a Date of 1000000000000 ms
				// becomes "1000000000".
				String birthday = String.valueOf(info.getBirthday().getTime()/1000);
				oldInfo.setBirthday(birthday);
				myInfo.setBirthday(birthday);
			}
			String areaCode;
			// An empty area code or "0" is treated as no area, so neither record is updated in
			// that case.
			if((areaCode = info.getAreaCode()) != null && areaCode.length() > 0 && !areaCode.equals("0")) {
				oldInfo.setArea(areaCode);
				oldInfo.setAreaName(info.getAreaName());
				myInfo.setArea(areaCode);
				myInfo.setAreaName(info.getAreaName());
			}
			if(info.getSign() != null) {
				oldInfo.setSign(info.getSign());
				myInfo.setSign(info.getSign());
			}
		}
		// Event B_UPLOAD_USER_OVER is posted on success and on failure, carrying the outcome.
		EventBus.getDefault().post(new ClientEvent(ClientEvent.B_UPLOAD_USER_OVER, uploadResult));
	}
}
