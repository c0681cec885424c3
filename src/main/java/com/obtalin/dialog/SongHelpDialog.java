/*
 * Shows a full-screen help dialog that steps through the entries of the song_help_content string
 * array one page at a time, or lists the middle entries as tappable links. The int position
 * decides what is shown: an array index shows that single entry with the logo, while the ALL
 * sentinel shows the linked list. Each navigation step (a button, a list link or NextListener)
 * changes position and then calls change(), which redraws the text and calls changeButton() to
 * rewire both buttons for the new state. On middle pages a button swaps the text panel for a GIF
 * loaded from a raw resource named after the position. The close icon, the closing button and a
 * touch on the background all dismiss the dialog, and an optional DismissListener is told.
 */
package com.obtalin.dialog;

import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MotionEventCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obtalin.R;

/**
 * Serves as the click listener for the GIF and the close icon, and as the touch listener for the
 * full-screen background.
 */
public class SongHelpDialog extends DialogFragment implements OnClickListener, OnTouchListener {

	private static final int VISIBLE = View.VISIBLE;
	private static final int GONE = View.GONE;

	/**
	 * Sentinel for the list view. It is negative, so it can never equal an array index.
	 */
	private static final int ALL = -2;
	/**
	 * Format for the raw GIF resource name: position 3 gives song_help_3.
	 */
	private String fileName = "song_help_%s";
	private Button btn_one, btn_two;
	private ImageView img_gif;
	private LinearLayout ll_button_layout, ll_base;
	private ImageView img_logo;
	private TextView tv_content;
	private RelativeLayout rl_container;
	/**
	 * Half the close icon's width in pixels. It is measured in onCreate and used both for the
	 * container inset and for the icon's negative offsets.
	 */
	private int halfCloseWidth;
	/**
	 * 数据
	 */
	private String[] mDatas;
	/**
	 * 拼装的数据
	 */
	private SpannableStringBuilder mBuilder = new SpannableStringBuilder();
	/**
	 * Index into mDatas of the page on screen, or ALL. It starts at 0, the first entry.
	 */
	private int position;
	private DisplayMetrics metrics;
	private DismissListener mDismissListener;

	public static SongHelpDialog newInstance() {
		return new SongHelpDialog();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
		mDatas = getResources().getStringArray(R.array.song_help_content);
		int length = mDatas.length;
		int start = 0;
		// Only the middle entries, indexes 1 to length - 2, go into the list. The first and last
		// entries are reached through buttons only. With entries A, B, C, D the builder holds B, a
		// blank line and C. Span 1 covers 0 to len(B), and span 2 starts after the two newlines.
		for (int i = 0; i < length; i++) {
			if (i > 0 && i < length - 1) {
				String text = mDatas[i];
				mBuilder.append(text);
				mBuilder.setSpan(new MyClickSpan(i), start, start + text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				// No blank line follows the final listed entry, so the text has no trailing
				// newlines.
				if (i != length - 2) {
					mBuilder.append("\n");
					mBuilder.append("\n");
				}
				// Moves start to the end of the builder so the next span begins after the
				// separator.
				start = mBuilder.length();
			}
		}

		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the bitmap's dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.btn_song_help_close, options);
		halfCloseWidth = options.outWidth / 2;
		metrics = getResources().getDisplayMetrics();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_song_help, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		View bg = view.findViewById(R.id.rl_base);
		bg.setOnTouchListener(this);

		ll_button_layout = (LinearLayout) view.findViewById(R.id.ll_button_layout);
		img_gif = (ImageView) view.findViewById(R.id.img_gif);

		img_gif.setOnClickListener(this);
		ll_base = (LinearLayout) view.findViewById(R.id.song_help_bg);
		rl_container = (RelativeLayout) view.findViewById(R.id.rl_container);
		android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Insets the container by half the close icon, so the part of the icon pushed past the
		// container's corner stays inside the root layout.
		params.topMargin = halfCloseWidth;
		params.rightMargin = halfCloseWidth;
		params.leftMargin = halfCloseWidth;
		params.bottomMargin = halfCloseWidth;
		rl_container.setLayoutParams(params);
		ImageView img_close = (ImageView) view.findViewById(R.id.img_close);
		img_close.setOnClickListener(this);
		tv_content = (TextView) view.findViewById(R.id.tv_content);
		// LinkMovementMethod routes taps in the list text to the ClickableSpans.
		tv_content.setMovementMethod(LinkMovementMethod.getInstance());
		// 关闭按钮
		img_logo = (ImageView) view.findViewById(R.id.img_logo);
		android.widget.RelativeLayout.LayoutParams imageParams = new android.widget.RelativeLayout.LayoutParams(
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
				android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Negative margins combined with top and right alignment shift the icon up and right by
		// half its width, so it sits centred on the container's top-right corner.
		imageParams.rightMargin = -halfCloseWidth;
		imageParams.topMargin = -halfCloseWidth;
		imageParams.addRule(RelativeLayout.ALIGN_TOP, R.id.rl_container);
		imageParams.addRule(RelativeLayout.ALIGN_RIGHT, R.id.rl_container);
		img_close.setLayoutParams(imageParams);
		// 显示按钮
		btn_one = (Button) view.findViewById(R.id.btn_one);
		btn_two = (Button) view.findViewById(R.id.btn_two);
		// 每个界面改变不同的数据
		change();
	}

	@Override
	public void onResume() {
		super.onResume();
		WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
		// Sizes the window to the full display, so a touch anywhere outside the content lands on
		// rl_base and dismisses.
		layoutParams.width = metrics.widthPixels;
		layoutParams.height = metrics.heightPixels;
		// Replaces the dialog's dismiss listener. It calls DialogFragment's onDismiss through
		// SongHelpDialog.super rather than this.onDismiss, so the override below, which also
		// notifies mDismissListener, is not run from here and the listener is told only once.
		this.getDialog().setOnDismissListener(new OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				SongHelpDialog.super.onDismiss(dialog);
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}

			}
		});
		// Writes the changed attributes back; the width and height edits take effect only here.
		getDialog().getWindow().setAttributes(layoutParams);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping the GIF hides it and brings back the text panel.
		case R.id.img_gif:
			showGif(false);
			break;
		case R.id.img_close:
			dismiss();
			break;
		default:
			break;
		}
	}

	/**
	 * 改变布局样式
	 */
	private void change() {
		if (position == ALL) {
			// 全部样式
			img_logo.setVisibility(GONE);
			tv_content.setGravity(Gravity.TOP | Gravity.LEFT);
			tv_content.setText(mBuilder);
		} else {
			img_logo.setVisibility(VISIBLE);
			// 单个样式
			tv_content.setText(mDatas[position]);
			tv_content.setGravity(Gravity.CENTER);
		}
		changeButton();
	}

	/**
	 * 每个界面更新相应的显示内容
	 */
	private void changeButton() {
		OnClickListener listener1, listener2;
		int visible1, visible2, res1, res2;
		// Each branch picks the visibility, text and listener for both buttons. A resource id of 0
		// or a null listener keeps that button's previous text or listener, which matters only
		// when that button is also set to GONE.
		if (position == ALL) {
			visible1 = VISIBLE;
			visible2 = GONE;
			res1 = R.string.song_help_order_browse;
			res2 = 0;
			listener1 = new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Starts the ordered walk at the first listed entry, index 1.
					position = 1;
					change();
				}
			};
			listener2 = null;
			// Converts 20dp to pixels with rounding: density 2.0 gives 40.5, which is cast to 40.
			ll_button_layout.setLayoutParams(getParams((int) (metrics.density * 20 + 0.5f)));
		} else {
			ll_button_layout.setLayoutParams(getParams(0));
			if (position == 0) {
				visible1 = VISIBLE;
				visible2 = VISIBLE;
				res1 = R.string.song_help_select_order;
				res2 = R.string.song_help_order_browse;
				listener1 = new OnClickListener() {

					@Override
					public void onClick(View v) {
						position = ALL;
						change();
					}
				};
				// From the intro page, NextListener moves position to index 1.
				listener2 = new NextListener();
			} else if (position == mDatas.length - 1) {
				visible1 = VISIBLE;
				visible2 = VISIBLE;
				res1 = R.string.song_help_list;
				res2 = R.string.song_help_close;
				// Resets position to ALL while the last page is still on screen. The list button
				// therefore only needs change() to show the list, and any later read of position
				// sees ALL rather than the last index.
				position = ALL;
				listener1 = new OnClickListener() {

					@Override
					public void onClick(View v) {
						change();
					}
				};
				listener2 = mCloseListener;
			} else {
				visible1 = VISIBLE;
				visible2 = GONE;
				res1 = R.string.song_help_go_to_see;
				res2 = 0;
				// Middle pages offer a single button that opens this page's GIF.
				listener1 = mGoToSeeListner;
				listener2 = null;
			}
		}
		setButtonListener(listener1, listener2);
		setButtonText(res1, res2);
		setButtonVisibility(visible1, visible2);
	}

	/**
	 * 设置按钮的显示隐藏
	 * 
	 * @param visible1
	 *            按钮1
	 * @param visible2
	 *            按钮2
	 */
	private void setButtonVisibility(int visible1, int visible2) {
		btn_one.setVisibility(visible1);
		btn_two.setVisibility(visible2);
	}

	/**
	 * 设置按钮各自的监听
	 * 
	 * @param listener1
	 *            按钮1
	 * @param listener2
	 *            按钮2
	 */
	private void setButtonListener(OnClickListener listener1, OnClickListener listener2) {
		// A null listener keeps the button's current listener.
		if (listener1 != null)
			btn_one.setOnClickListener(listener1);
		if (listener2 != null)
			btn_two.setOnClickListener(listener2);
	}

	/**
	 * 设置按钮的文本
	 * 
	 * @param res1
	 *            按钮1
	 * @param res2
	 *            按钮2
	 */
	private void setButtonText(int res1, int res2) {
		// A res of 0 or less keeps the current text.
		if (res1 > 0)
			btn_one.setText(getString(res1));
		if (res2 > 0)
			btn_two.setText(res2);
	}

	/**
	 * 进入查看
	 */
	View.OnClickListener mGoToSeeListner = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Switches to the current page's GIF and turns the two buttons into next and re-see.
			showGif(true);
			setButtonVisibility(VISIBLE, VISIBLE);
			setButtonText(R.string.song_help_next, R.string.song_help_re_see);
			setButtonListener(new NextListener(), mReSeeListener);
		}
	};

	class NextListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Stepping past index length - 2 lands on the last entry, whose changeButton branch
			// resets position to ALL.
			position += 1;
			change();
		}
	}

	/**
	 * 重新查看
	 */
	View.OnClickListener mReSeeListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Loads the current page's GIF again and keeps it shown.
			showGif(true);
		}
	};
	/**
	 * 关闭
	 */
	View.OnClickListener mCloseListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			dismiss();
		}
	};

	private class MyClickSpan extends ClickableSpan {
		/**
		 * Index of the array entry this span covers. It shadows the outer position field.
		 */
		private int position;

		public MyClickSpan(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View widget) {
			// Redraws the text after the tap. The outer position then takes this span's index, and
			// the page is rebuilt.
			widget.invalidate();
			SongHelpDialog.this.position = this.position;
			change();
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Without a call to super, ClickableSpan's default link colour and underline are
			// skipped, so entries keep the normal text colour and underlining is turned off.
			ds.setUnderlineText(false);
		}

	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A press that reaches the full-screen background dismisses the dialog. Returning true for
		// ACTION_DOWN claims the gesture; other actions return false.
		final int action = MotionEventCompat.getActionMasked(event);
		boolean handled = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dismiss();
			handled = true;
			break;
		}
		return handled;
	}

	/**
	 * Builds params for ll_button_layout: full width, wrapped height and the given bottomMargin in
	 * pixels.
	 */
	private LinearLayout.LayoutParams getParams(int bottomMargin) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params.bottomMargin = bottomMargin;
		return params;
	}

	/**
	 * 显示gif
	 */
	private void showGif(boolean show) {
		if (show) {
			loadGif();
			// The GIF and the text panel ll_base are exclusive: when one is visible, the other is
			// gone.
			img_gif.setVisibility(View.VISIBLE);
			ll_base.setVisibility(View.GONE);
		} else {
			img_gif.setVisibility(View.GONE);
			ll_base.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 控制加载的gif
	 */
	private void loadGif() {
		// Checks that position is in range. ALL (-2) fails the check, so nothing loads while the
		// list is shown.
		if (position >= 0 && position <= mDatas.length) {
			// getImage returns 0 when no raw resource has that name, and img_gif then keeps
			// whatever it showed before.
			int resId = getImage(String.format(fileName, position));
			if (resId > 0) {
				// asGif decodes the resource as an animation, and DiskCacheStrategy.SOURCE caches
				// the source data on disk.
				Glide.with(this).load(resId).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).into(img_gif);
			}
		}
	}

	public static int getImage(String pic) {
		Class rawClass = R.raw.class;
		int resId = 0;
		try {
			// Reads the static int field of R.raw with this name through reflection; getInt
			// ignores its argument for a static field. Any failure, such as no field by that name,
			// is printed and yields 0.
			resId = rawClass.getDeclaredField(pic).getInt(pic);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return resId;
	}

	/**
	 * Returns this so the call can be chained between newInstance() and show().
	 */
	public SongHelpDialog setOnDismissListener(DismissListener mDismissListener) {
		this.mDismissListener = mDismissListener;
		return this;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Notifies mDismissListener after the base handling. The listener installed in onResume
		// reaches the same DismissListener without passing through this method.
		super.onDismiss(dialog);
		if (mDismissListener != null) {
			mDismissListener.onDismiss();
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		super.show(manager, tag);
	}

	public interface DismissListener {
		void onDismiss();
	}

}
