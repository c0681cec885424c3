/*
 * Shows the user's photo wall in a grid, lets the user pick photos to delete, and uploads a
 * picture returned from an album pick. SongDataMgr delivers wall loads and delete results through
 * onLoadDataFinish and onError, and both upload outcomes arrive in mListener. Two flags,
 * mRequestWall and mUploadSuccess, record whether a wall load or a post-upload reload is pending,
 * and onError uses them to choose between a load failure and a delete failure. mState switches
 * between normal and delete mode, survives recreation, and is applied to the title bar and adapter
 * by initStateView.
 */
package com.obtalin.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.adapter.PhotoAdapter;
import com.obtalin.dialog.AlertLoadingDialog;
import com.obtalin.manager.SongDataMgr;
import com.obtalin.model.PhotoInfo;
import com.obtalin.task.TaskConst;
import com.obtalin.task.UploadPhotoTask;
import com.obtalin.template.OnUploadListener;
import com.obtalin.util.TipHelper;
import com.task.TaskManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册
 */
public class PhotoActivity extends BaseActivity implements View.OnClickListener, PhotoAdapter.OnDeleteNumChangedListener,
        SongDataMgr.OnLoadDataListener {

    /**
     * Bundle key under which mState is saved in onSaveInstanceState and read back in
     * onActivityCreate.
     */
    private static final String STATE_NAME = "statep";

    private static final int NORMAL = 0;
    private static final int DELETE = 1;
    /**
     * Request code that onActivityResult matches before starting an upload.
     */
    public static final int REQUEST_ALBUM = 2;

    private Button mDelView;
    private GridView mGridView;
    private View mReturnView;
    private TextView mRightView;
    private String mDelString;

    private PhotoAdapter mAdapter;
    /**
     * Holds NORMAL or DELETE; only initStateView assigns it after creation.
     */
    private int mState;

    private Handler mHander;
    /**
     * Set when an upload succeeds and a wall reload is pending; cleared by onLoadDataFinish or
     * onError.
     */
    private boolean mUploadSuccess;
    private DialogFragment mDialog;

    /**
     * True from the first wall request until its result or error arrives.
     */
    private boolean mRequestWall;

    /**
     * Last loaded wall list, given back to the adapter when a delete fails.
     */
    private List<PhotoInfo> mData;

    private OnUploadListener mListener = new OnUploadListener() {
        @Override
        public void onUploaded(int position, Object response) {
            // Position 0 counts as success: the wall is reloaded, and the loading dialog stays up
            // until that reload finishes or fails. Any other position shows the response as a
            // String tip.
            switch (position) {
                case 0:
                    mUploadSuccess = true;
                    SongDataMgr.getInstance().onLoadPhotoWall();
                    break;
                default:
                    // Dismissing the dialog and showing the tip are posted to mHander, so they run
                    // on the thread that created it in onActivityCreate.
                    mHander.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDialog != null) {
                                mDialog.dismissAllowingStateLoss();
                            }
                            TipHelper.showShort((String) response, Gravity.CENTER);
                        }
                    });
                    break;
            }
        }
    };

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // Restores delete mode after recreation; a fresh start keeps the default 0, which is
        // NORMAL.
        if (savedInstanceState != null) {
            mState = savedInstanceState.getInt(STATE_NAME, NORMAL);
        }

        mDelString = getResources().getString(R.string.delete);

        // Both wall loads and deletes report to this activity; onActivityDestroy removes the same
        // two keys.
        SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.GET_PHOTO_WALL);
        SongDataMgr.getInstance().addOnLoadDataListener(this, TaskConst.DEL_PHOTO_WALL);

        mHander = new Handler();

        initViews();
    }

    private void initViews() {
        ((TextView)findViewById(R.id.action_title)).setText(R.string.album);
        mRightView = (TextView) findViewById(R.id.action_right);
        mRightView.setVisibility(View.VISIBLE);
        mRightView.setOnClickListener(this);

        mReturnView = findViewById(R.id.action_back);
        mDelView = (Button) findViewById(R.id.photo_delete);
        mGridView = (GridView) findViewById(R.id.photo_gridview);

        mReturnView.setOnClickListener(this);
        mDelView.setOnClickListener(this);
        // The adapter starts with an empty list and is filled when onLoadDataFinish delivers the
        // wall.
        ArrayList<PhotoInfo> wallData = new ArrayList<>();
        mAdapter = new PhotoAdapter(this, wallData);
        mAdapter.setOnDeleteNumChangedListener(this);
        mGridView.setAdapter(mAdapter);

        // Runs after the adapter exists, so setDelView can pass the restored mode to setCanChosen.
        initStateView(mState);

        // Set before the request, so an error from this load is reported as a wall failure.
        mRequestWall = true;
        SongDataMgr.getInstance().onLoadPhotoWall();
    }

    private void initStateView(int state) {
        switch (state) {
            case DELETE:
                setDelView(true);
                break;
            case NORMAL:
            default:
                setDelView(false);
                break;
        }
        // Stored last, after the views and adapter match the new mode.
        mState = state;
    }

    private void setDelView(boolean has) {
        // View.VISIBLE is 0 and View.INVISIBLE is 4, so INVISIBLE - visibility flips the value:
        // visibility 4 gives 0 and visibility 0 gives 4.
        int visibility = has ? View.INVISIBLE : View.VISIBLE;

        mReturnView.setVisibility(visibility);
        // The delete button takes the opposite visibility of the back button
        mDelView.setVisibility(View.INVISIBLE - visibility);

        // Entering delete mode resets the button label, dropping any count that onChanged added
        // earlier.
        if (has) {
            mRightView.setText(R.string.cancel);
            mDelView.setText(mDelString);
        } else {
            mRightView.setText(R.string.manage);
        }

        if (mAdapter != null) {
            mAdapter.setCanChosen(has);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_NAME, mState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_right:
                // 1 - mState toggles the mode: NORMAL 0 becomes 1 (DELETE), and DELETE 1 becomes
                // 0.
                initStateView(1 - mState);
                break;
            case R.id.photo_delete:
                // Deleting with nothing chosen only shows a tip and stays in delete mode;
                // otherwise the chosen photos are deleted and the screen returns to normal mode.
                if(mAdapter.getDeleteNum() <= 0){
                    TipHelper.showShort(R.string.chosen_no_picture, Gravity.CENTER);
                }else {
                    mAdapter.deleteChosen();
                    initStateView(NORMAL);
                }
                break;
        }
    }

    @Override
    public void onChanged(int num) {
        // With 3 photos chosen the button reads mDelString followed by "(3)"; at 0 it shows the
        // bare label.
        if (num > 0) {
            StringBuffer sb = new StringBuffer(mDelString);
            sb.append('(').append(num).append(')');
            mDelView.setText(sb.toString());
        } else {
            mDelView.setText(mDelString);
        }
    }

    @Override
    public void onError(int aciton, String errorMessage) {
        // A pending wall load or post-upload reload means the failure came from loading, so the
        // dialog closes and both flags reset. Any other error is taken as a failed delete, and the
        // adapter is given back the last loaded list.
        if (mRequestWall || mUploadSuccess) {
            if (mDialog != null) {
                mDialog.dismissAllowingStateLoss();
            }
            mRequestWall = false;
            mUploadSuccess = false;
            TipHelper.showShort(R.string.get_wall_failed, Gravity.CENTER);
        } else {
            TipHelper.showShort(R.string.delete_failed, Gravity.CENTER);
            if(mAdapter != null){
                mAdapter.setData(mData);
            }
        }
    }

    @Override
    public void onLoadDataFinish(List<?> result, int what) {
        // A null result changes nothing, and both flags keep their values.
        if (result != null) {
            ArrayList<PhotoInfo> wallData = (ArrayList<PhotoInfo>) result;
            if (mAdapter == null) {
                mAdapter = new PhotoAdapter(this, wallData);
                mData = new ArrayList<>();
                mData.addAll(wallData);
                mGridView.setAdapter(mAdapter);
            } else {
                mAdapter.setData(wallData);
                mData = wallData;
            }

            // The success tip and the dialog dismissal wait until the reload after an upload
            // finishes.
            if (mUploadSuccess) {
                mUploadSuccess = false;
                TipHelper.showShort(R.string.upload_success, Gravity.CENTER);
                if (mDialog != null) {
                    mDialog.dismissAllowingStateLoss();
                }
            }
            mRequestWall = false;
            mUploadSuccess = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful album pick with REQUEST_ALBUM starts an upload; other results are
        // ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ALBUM:
                    Uri uri = data.getData();
                    // Any exception from resolving the path, showing the dialog or queuing the
                    // task ends in a single failure tip.
                    try {
                        String urlPath = getRealFilePath(uri);

                        // The loading dialog is kept in mDialog so the upload listener,
                        // onLoadDataFinish, onError or onActivityDestroy can dismiss it.
                        AlertLoadingDialog dialog = AlertLoadingDialog.newInstance(getString(R.string.uploading), false);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.add(dialog, "AlertLoadingDialog");
                        ft.commitAllowingStateLoss();
                        mDialog = dialog;

                        UploadPhotoTask task = new UploadPhotoTask(urlPath, "user.uploadPhotoWall", "wall");
                        // The upload result comes back through mListener.onUploaded.
                        task.setOnUploadListner(mListener);
                        TaskManager.getInstance().addTask(task);
                    } catch (Exception e) {
                        TipHelper.showShort(R.string.fail_to_get_photo);
                    }
                    break;
            }
        }
    }

    /**
     * Turns a picked Uri into a file path: the Uri path when there is no scheme or a file scheme,
     * and the media DATA column for a content scheme. It returns null for a null Uri, any other
     * scheme, no matching row or a missing column.
     */
    public String getRealFilePath(Uri uri ) {
        if ( null == uri ) {
            return null;
        }
        String data = null;
        final String scheme = uri.getScheme();
        if ( scheme == null ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = getContentResolver().query( uri,  new String[] { MediaStore.Images.ImageColumns.DATA },
                null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                // The cursor is closed whether or not a row was read.
                cursor.close();
            }
        }
        return data;
    }

    @Override
    protected void onActivityDestroy() {
        super.onActivityDestroy();
        // Closes a loading dialog that may still be showing when the screen is destroyed.
        if (mDialog != null) {
            mDialog.dismissAllowingStateLoss();
        }

        SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.GET_PHOTO_WALL);
        SongDataMgr.getInstance().removeOnLoadDataListener(TaskConst.DEL_PHOTO_WALL);
    }

}
