/*
 * A bottom sheet that lists text options, given either as strings or as string resource ids. The
 * newInstance factories put the options and the cancel flag into the arguments Bundle. onCreate
 * reads them back, turning resource ids into text, and onCreateView fills a list with them.
 * Picking a row reports its position, id and text to the listener and then dismisses; tapping the
 * background or cancel only dismisses.
 */
package com.obtalin.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtalin.R;
import com.obtalin.component.NoScrollListView;
import com.obtalin.fragments.NormalDialogFragment;

import java.util.List;

/**
 * 底部选项弹出框
 */
public class BottomOptionsDialog extends NormalDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Text shown for each row, in order; it runs parallel to optionValues when resource ids are
	 * used.
	 */
	private String[] options;
	/**
	 * String resource ids given to the int factory; null when the options came as strings.
	 */
	private int[] optionValues;
	private NoScrollListView optionsList;
	private TextView cancelButton;
	private boolean showCancel;

	private View contentContainer;
	private OptionListener listener;

	public static BottomOptionsDialog newInstance(String[] options, boolean showCancel, OptionListener listener) {
		BottomOptionsDialog dialog = new BottomOptionsDialog();
		Bundle args = new Bundle();
		args.putStringArray("OPTIONS_STRING", options);
		args.putBoolean("has_cancel_btn", showCancel);
		dialog.setArguments(args);
		// The listener is kept in a field, not in the arguments Bundle.
		dialog.setOptionListener(listener);
		return dialog;
	}

	public static <T> BottomOptionsDialog newInstance(List<T> options, boolean showCancel, OptionListener listener) {
		// The type is chosen from the first element alone, so the list must not be empty and every
		// element must share that type, or the cast fails.
		Object type = options.get(0);
		if (type instanceof String) {
			String[] list = new String[options.size()];
			for (int i =0; i < options.size(); i++) {
				list[i] = (String) options.get(i);
			}
			return newInstance(list, showCancel, listener);
		} else if (type instanceof Integer) {
			int[] list = new int[options.size()];
			for (int i =0; i < options.size(); i++) {
				list[i] = (Integer) options.get(i);
			}
			return newInstance(list, showCancel, listener);
		} else {
			throw new RuntimeException("only support for ArrayList type of String or Integer ");
		}
	}

	public static BottomOptionsDialog newInstance(int[] options, boolean showCancel, OptionListener listener) {
		BottomOptionsDialog dialog = new BottomOptionsDialog();
		Bundle args = new Bundle();
		args.putIntArray("OPTIONS_INT", options);
		args.putBoolean("has_cancel_btn", showCancel);
		dialog.setArguments(args);
		dialog.setOptionListener(listener);
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			if (args.containsKey("OPTIONS_INT")) {
				optionValues = args.getIntArray("OPTIONS_INT");
				if (optionValues != null) {
					options = new String[optionValues.length];
					for (int i = 0; i < optionValues.length; ++i) {
						// Each int option is read as a string resource id and resolved to its text
						// here.
						options[i] = getString(optionValues[i]);
					}
				}
			} else {
				options = args.getStringArray("OPTIONS_STRING");
			}
			showCancel = args.getBoolean("has_cancel_btn");
		}
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.frag_bottom_options, container, false);
		contentContainer = view.findViewById(R.id.view_container);
		view.findViewById(R.id.main_content_view).setOnClickListener(this);
		optionsList = (NoScrollListView) view.findViewById(R.id.fflv_options);
		optionsList.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return options.length;
			}

			@Override
			public Object getItem(int i) {
				return null;
			}

			@Override
			public long getItemId(int i) {
				return 0;
			}

			@Override
			public View getView(int i, View view, ViewGroup viewGroup) {
				// Rows are reused: a new row view is inflated only when none is passed in, and its
				// root must be a TextView for the cast below.
				if (view == null) {
					view = View.inflate(viewGroup.getContext(), R.layout.item_bottom_option, null);
				}
				((TextView) view).setText(options[i]);
				return view;
			}
		});
		optionsList.setOnItemClickListener(this);
		cancelButton = (TextView) view.findViewById(R.id.tv_cancel);
		// Without the cancel flag, the button is hidden and gets no click listener.
		if (showCancel) {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setOnClickListener(this);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
		return view;
	}

	public void setOptionListener(OptionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == R.id.main_content_view || viewId == R.id.tv_cancel) {
			dismissDialog();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (listener != null) {
			// String options report 0 as the value, while resource-id options report the id at the
			// same position. For example, ids {a, b} and a tap on row 1 give (1, b, text of b).
			if (optionValues == null) {
				listener.onOptionSelected(position, 0, options[position]);
			} else {
				listener.onOptionSelected(position, optionValues[position], options[position]);
			}
		}
		dismissDialog();
	}

	public void dismissDialog() {
		// Dismisses with state loss allowed, so it can be called after the host's state is saved
		// without throwing.
		dismissAllowingStateLoss();
	}

	public interface OptionListener {
		void onOptionSelected(int pos, int value, String text);
	}

}
