/*
 * Dialog that offers three ways to sing a song (chorus, solo or MV) plus cancel. The song travels
 * in the arguments under "info"; each choice starts the matching screen through IntentHelper, and
 * then the dialog closes.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obtalin.R;
import com.obtalin.model.SongInfo;
import com.obtalin.util.IntentHelper;

public class ChorusDialogFragment extends NormalDialogFragment implements View.OnClickListener {
	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.chorus_dialog_layout, container, false);
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The minimum width is set to the display width so the dialog spans the screen.
		view.setMinimumWidth(dm.widthPixels);
		// Both the row and its icon get the listener, so a tap on either one selects the option.
		view.findViewById(R.id.chorus_sing_layout).setOnClickListener(this);
		view.findViewById(R.id.chorus_sing_iv).setOnClickListener(this);
		view.findViewById(R.id.alone_sing_layout).setOnClickListener(this);
		view.findViewById(R.id.alone_sing_iv).setOnClickListener(this);
		view.findViewById(R.id.mv_sing_layout).setOnClickListener(this);
		view.findViewById(R.id.mv_sing_iv).setOnClickListener(this);
		view.findViewById(R.id.cancel).setOnClickListener(this);
		return view;
	}

	/**
	 * param info : 歌曲信息
	 * return  返回对象
	 */
	public static  ChorusDialogFragment newFragment(SongInfo info) {
		ChorusDialogFragment fragment = new ChorusDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("info", info);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Replaces the song only when arguments already exist, as they do after newFragment; otherwise
	 * the call has no effect.
	 */
	public void setInfo(SongInfo info) {
		Bundle bundle = getArguments();
		if (bundle != null) {
			bundle.putParcelable("info", info);
		}
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = getArguments();
		// Without arguments there is no song to pass on, so the dialog just closes.
		if (bundle == null) {
			dismissAllowingStateLoss();
			return;
		}

		switch (v.getId()) {
			case R.id.chorus_sing_layout:
			case R.id.chorus_sing_iv:
				// Chorus Song
				IntentHelper.startLyricMarketActivity((SongInfo) bundle.getParcelable("info"));
				break;
			case R.id.alone_sing_layout:
			case R.id.alone_sing_iv:
				// 0 is passed for the solo option here, and 1 for the MV option below.
				IntentHelper.startSingSongActivity((SongInfo) bundle.getParcelable("info"), 0);
				break;
			case R.id.mv_sing_layout:
			case R.id.mv_sing_iv:
				IntentHelper.startSingSongActivity((SongInfo) bundle.getParcelable("info"), 1);
				break;
			default:
				break;
		}

		// Every click ends with dismissal, including cancel and unknown ids. The state-loss
		// variant still dismisses after the host's state has been saved.
		dismissAllowingStateLoss();
	}
}
