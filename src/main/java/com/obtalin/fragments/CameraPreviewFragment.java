/*
 * Shows a live camera preview in a CameraGLSurfaceView, with a row of selectable video filters, a
 * camera switch button, a back button and a record button. ViewUtils binds the @ViewInject fields
 * in onViewCreated, and clicks on the buttons and on each filter are handled in onClick. Back,
 * record and cancel all first release the camera. Only in the release callback do they report the
 * record choice, the camera direction and the filter index, falling back to the host context when
 * no listener was set. The surface view is paused and disabled in onPause, and resumed and enabled
 * in onResume.
 */
package com.obtalin.fragments;

import android.content.Context;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.VideoEffectView;
import com.obtalin.model.VideoEffectInfo;
import com.obtalin.util.Util;
import com.utils.ViewInject;
import com.utils.ViewUtils;

import org.wysaid.view.CameraGLSurfaceView;

/**
 * Camera Preview
 */
public class CameraPreviewFragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = CameraPreviewFragment.class.getSimpleName();

	@ViewInject(bindClick = true, id = R.id.action_back)
	private ImageView action_back;
	@ViewInject(id = R.id.action_title)
	private TextView action_title;
	@ViewInject(bindClick = true, id = R.id.action_menu)
	private ImageView action_menu;

    @ViewInject(bindClick = true, id = R.id.btn_start_record)
    private Button btn_start_record;

	@ViewInject(id = R.id.mFilterContainer)
	private LinearLayout mFilterContainer;
    @ViewInject(id = R.id.mCameraGLSurfaceView)
    private CameraGLSurfaceView mGLSurfaceView;
    /**
     * Index into VideoEffectInfo.EFFECT_CONFIGS of the checked filter. Filters are added to
     * mFilterContainer in that order, so it is also the child index of the checked view.
     */
    private int mFilterIndex = 0;

    private static final String KEY_TITLE = "KEY_TITLE";
    private OnCameraPreviewDone mOnCameraPreviewDone;

    /**
     * The title is carried in the arguments under KEY_TITLE.
     */
    public static CameraPreviewFragment newInstance(String title) {
        final Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        final CameraPreviewFragment fragment = new CameraPreviewFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Optional; when unset, the release callback tries the host context instead.
     */
    public void setOnCameraPreviewDone(OnCameraPreviewDone cameraPreviewDoneListener) {
        this.mOnCameraPreviewDone = cameraPreviewDoneListener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_preview, null);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Paired with onResume, which resumes and re-enables the same view.
        mGLSurfaceView.onPause();
        mGLSurfaceView.disableView();

    }

    @Override
    public void onResume() {
        super.onResume();
        mGLSurfaceView.onResume();
        mGLSurfaceView.enableView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ViewUtils.bindViewIds(this, view, this);

		getArguments();
		action_title.setText(R.string.mv_preview);
		action_menu.setImageResource(R.drawable.camera_switcher);
		// The switch button is shown only on devices that report more than one camera.
		action_menu.setVisibility(Camera.getNumberOfCameras() > 1 ? View.VISIBLE : View.GONE);

        // 设置前置摄像头
        mGLSurfaceView.presetCameraForward(false);
        mGLSurfaceView.setFitFullView(true);

        // setZOrderMediaOverlay(true) keeps the surface behind the window's own views, so the
        // buttons and the filter row stay visible over the preview.
        mGLSurfaceView.setZOrderOnTop(false);
        mGLSurfaceView.setZOrderMediaOverlay(true);

        Util.isTablet(getContext());

        Util.dip2px(getContext(), 15.0F);

        // One VideoEffectView is created per config and tagged with its index, so onClick can tell
        // which filter was picked; with 5 configs the tags are 0 to 4. Only the view at
        // mFilterIndex starts checked.
        int total = VideoEffectInfo.EFFECT_CONFIGS.size();
        for (int i = 0; i < total; i++) {
            VideoEffectView videoEffectView = new VideoEffectView(getContext());
            videoEffectView.init(VideoEffectInfo.EFFECT_CONFIGS.get(i));
            if (i == mFilterIndex) {
                videoEffectView.setChecked(true);
            }
            videoEffectView.setTag(i);
            videoEffectView.setOnClickListener(this);
            mFilterContainer.addView(videoEffectView);
        }
	}

    private void onCameraPreviewDone(final boolean isStartRecord) {
        // The result is reported only once the surface view signals that the release has finished.
        mGLSurfaceView.release(new CameraGLSurfaceView.ReleaseOKCallback() {
            @Override
            public void releaseOK() {
                if (mOnCameraPreviewDone == null) {
                    Context context = getContext();
                    if (context instanceof OnCameraPreviewDone) {
                        mOnCameraPreviewDone = (OnCameraPreviewDone) context;
                    }
                }
                if (mOnCameraPreviewDone != null) {
                    mOnCameraPreviewDone.onCameraPreviewDone(isStartRecord, mGLSurfaceView.isCameraBackForward(), mFilterIndex);
                }
            }
        });
    }

    @Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.action_back:
                onCameraPreviewDone(false);
				break;
            case R.id.action_menu:
                mGLSurfaceView.switchCamera();
                break;
            case R.id.btn_start_record:
                onCameraPreviewDone(true);
                break;
            default:
                // The tag is the Integer index set in onViewCreated, read back through toString.
                // Tapping the checked filter does nothing. Otherwise the old and new views swap
                // their checked state and the new config is applied to the preview; moving from 0
                // to 2 unchecks child 0 and checks child 2.
                if (v instanceof VideoEffectView) {
                    int filterIndex = Integer.parseInt(v.getTag().toString());
                    if (mFilterIndex != filterIndex) {
                        ((VideoEffectView) mFilterContainer.getChildAt(mFilterIndex)).setChecked(false);
                        ((VideoEffectView) mFilterContainer.getChildAt(filterIndex)).setChecked(true);
                        mFilterIndex = filterIndex;
                        mGLSurfaceView.setFilterWithConfig(VideoEffectInfo.EFFECT_CONFIGS.get(mFilterIndex).getEffectConfig());
                    }
                }
                break;
        }
	}

    /**
     * Same as pressing back: it releases the camera and reports isStartRecord as false.
     */
    public void cancel() {
        onCameraPreviewDone(false);
    }

    /**
     * isCameraBackForward is read from the surface view at release time, and filterIndex is the
     * EFFECT_CONFIGS index.
     */
    public interface OnCameraPreviewDone {
        void onCameraPreviewDone(boolean isStartRecord, boolean isCameraBackForward, int filterIndex);
    }
}
