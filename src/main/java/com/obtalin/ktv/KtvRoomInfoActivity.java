/*
 * Shows a KTV room's settings screen and lets the user choose a cover image. Tapping the cover row
 * opens a chooser dialog where position 0 launches the camera and position 1 the photo album, each
 * with its own request code. onActivityResult chains either result into a crop request, and when
 * the crop returns, the cropped file is shown in the cover view. Two fixed temp files in the
 * avatar cache dir link the steps: the camera writes to one, and the crop is given the other,
 * which is read back for display.
 */
package com.obtalin.ktv;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.AppCacheDir;
import com.obtalin.R;
import com.obtalin.activity.BaseActivity;
import com.obtalin.im.fragments.AttenDialogFragment;
import com.obtalin.ktv.views.KtvManagerListLayout;
import com.obtalin.ktv.views.RadioCheckedLayout;
import com.obtalin.util.IntentHelper;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import java.io.File;

public class KtvRoomInfoActivity extends BaseActivity implements
		AttenDialogFragment.OnItemClickListener, View.OnClickListener {
	/**
	 * Request codes let onActivityResult tell which step finished.
	 */
	private final static int PICK = 1001;
	private final static int CAMERA = 1003;
	private final static int PHOTO_PICKED_WITH_DATA = 1006;

	private static final String IMAGE_FILE_LOCATION = AppCacheDir
			.getAvatarCacheDir() + "temp.jpg";// 创建临时文件
	private static final String CROP_IMAGE_FILE_LOCATION = AppCacheDir
			.getAvatarCacheDir() + "temp1.jpg";// 创建临时文件
	private final static int CROP_SIZE = 120;
	/**
	 * imageUri and cropImageUri are file URIs built from the two fixed paths above, so each run
	 * reuses and overwrites the same two files.
	 */
	private Uri imageUri = Uri.parse("file://" + IMAGE_FILE_LOCATION);
	private Uri cropImageUri = Uri.parse("file://" + CROP_IMAGE_FILE_LOCATION);

	@ViewInject(id = R.id.action_title)
	private TextView mTitle;
	@ViewInject(bindClick = true, id = R.id.ktv_room_cover_layout)
	private View ktv_room_cover_layout;
	@ViewInject(id = R.id.ktv_room_info_name)
	private EditText mRoomName;
	@ViewInject(id = R.id.room_id_layout)
	private View room_id_layout;
	@ViewInject(id = R.id.room_id_layout_line)
	private View room_id_layout_line;
	@ViewInject(id = R.id.ktv_room_info_notification)
	private EditText mRoomNotification;
	@ViewInject(id = R.id.room_manager_layout)
	private KtvManagerListLayout mRoomManagerLayout;
	@ViewInject(id = R.id.ktv_room_info_cover)
	private ImageView mRoomCover;

	@ViewInject(id = R.id.mic_permission_layout)
	private RadioCheckedLayout mMicPermisionLayout;
	@ViewInject(id = R.id.enter_permission_layout)
	private RadioCheckedLayout mEnterPermisionLayout;

	private boolean isNewKtvRoom = false;

	@Override
	protected void onActivityCreate(Bundle savedInstanceState) {
		super.onActivityCreate(savedInstanceState);
		setContentView(R.layout.activity_ktv_room_info);
		// Binds the @ViewInject fields to views of the layout just set, so it must follow
		// setContentView; the cover row is the one field marked bindClick and is handled in
		// onClick.
		ViewUtils.bindViewIds(this, BaseActivity.class, null, this);

		mRoomManagerLayout.init(R.string.ktv_room_admin,
				20126, new int[] {
						20001,
						20002,
						20003,
						20004 }, true);
		mEnterPermisionLayout.init(R.string.ktv_room_enter_permission,
				R.array.ktv_room_enter_permission_array, 0, true);
		mMicPermisionLayout.init(R.string.ktv_room_mic_permission,
				R.array.ktv_room_mic_permission_array, 0, true);

		// A new room hides the admin list and the room-id row with its divider; an existing room
		// shows them.
		if (isNewKtvRoom) {
			mTitle.setText(R.string.ktv_title_create_new_room);
			mRoomManagerLayout.setVisibility(View.GONE);
			room_id_layout.setVisibility(View.GONE);
			room_id_layout_line.setVisibility(View.GONE);
		} else {
			mTitle.setText(R.string.ktv_title_create_new_room);
			mRoomManagerLayout.setVisibility(View.VISIBLE);
			room_id_layout.setVisibility(View.VISIBLE);
			room_id_layout_line.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ktv_room_cover_layout:
			showPhotoDialog();
			break;
		default:
			break;
		}
	}

	private void showPhotoDialog() {
		// Dialog positions follow this array's order, and doPhotoAction maps 0 to the camera and 1
		// to the album.
		String items[] = getResources().getStringArray(R.array.photo_arrays);
		AttenDialogFragment dialogFragment = AttenDialogFragment.newInstance(
				items, null);
		dialogFragment.setOnItemClickListener(this);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(dialogFragment, "AttenDialogFragment");
		// commitAllowingStateLoss lets the dialog be added even after the activity's state was
		// saved, at the cost that it may not come back after a restore.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onClickItem(ViewGroup parent, View view, int position,
			Parcelable info) {
		// info is ignored; only the tapped position matters.
		doPhotoAction(position);
	}

	private void doPhotoAction(int position) {
		switch (position) {
		case 0:// 拍照
			startCamera();
			break;
		case 1:// 选择相册
			startAlbum();
			break;

		default:
			break;
		}
	}

	/**
	 * 从文件中选择图像
	 * */
	private void startAlbum() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		startActivityForResult(
				Intent.createChooser(
						intent,
						AppApplication.getContext().getResources()
								.getString(R.string.choose_album)), PICK);
	}

	/**
	 * 从拍照中获得图像，调用系统拍照
	 * */
	private void startCamera() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the full photo to imageUri, so the CAMERA result is read from that
		// file rather than from the returned intent.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		startActivityForResult(intent, CAMERA);
	}

	protected void startCropPhoto(Uri data) {
		// Crops to CROP_SIZE (120) and hands the crop activity cropImageUri as its output.
		Intent intent = IntentHelper.getCropImageIntent(data, cropImageUri,
				CROP_SIZE);
		startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK match no branch, so cancelling any step leaves the current
		// cover unchanged.
		if (requestCode == PICK && resultCode == RESULT_OK) {
			Uri uri = data.getData();
			// An album result without a URI is dropped.
			if (uri != null) {
				startCropPhoto(data.getData());
			}
		} else if (requestCode == CAMERA && resultCode == RESULT_OK) {
			startCropPhoto(imageUri);
		} else if (requestCode == PHOTO_PICKED_WITH_DATA
				&& resultCode == RESULT_OK) {
			// Loads from the fixed crop path, the same file cropImageUri points to.
			mRoomCover.setImageURI(Uri.fromFile(new File(
					CROP_IMAGE_FILE_LOCATION)));
		}
	}
}
