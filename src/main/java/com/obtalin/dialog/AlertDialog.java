/*
 * Shows a two-button alert as a DialogFragment whose title, body and button labels travel in the
 * arguments Bundle from newInstance and are bound to the inflated layout in onStart. Click
 * listeners may be set before the view exists: the setters store them, and onStart applies them
 * once it has found the buttons. A listener that is null falls back to this fragment's onClick,
 * which dismisses. A blank confirm label hides the confirm button, and a null negative listener
 * hides the cancel button; in each case the divider and background are adjusted for the remaining
 * button. show and dismiss commit their transactions allowing state loss.
 */
package com.obtalin.dialog;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtalin.R;

public class AlertDialog extends android.support.v4.app.DialogFragment implements View.OnClickListener {
    private View.OnClickListener positiveClickListener;
    private View.OnClickListener negativeClickListener;
    private Button cfmButton;
    private Button clsButton;
    private View divide_line;
    /**
     * Gravity passed to the body text in onStart; it stays 0 unless setTextGravity is called
     * before the dialog starts.
     */
    private int contentTextGravity;

    public static AlertDialog newInstance(String title, String content, String cfmButton, String cancButton){
        AlertDialog dialog = new AlertDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        // A null label is stored as an empty string, so onStart's emptiness check hides that
        // button; e.g. newInstance("T", "C", null, "Cancel") leaves only the cancel button,
        // provided a negative listener is set.
        if(cfmButton == null){
            args.putString("button", "");
        }else {
            args.putString("button", cfmButton);
        }
        if(cancButton == null){
            args.putString("cancButton", "");
        }else{
            args.putString("cancButton", cancButton);
        }
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Either listener may be null: a null positive listener makes the confirm button just dismiss,
     * while a null negative listener hides the cancel button when onStart runs.
     */
    public void setLisenter(View.OnClickListener cfmClicker,View.OnClickListener cancelClicker) {
        setPositiveClickListener(cfmClicker);
        setNegativeClickListener(cancelClicker);
    }
    public View.OnClickListener getPositiveClickListener() {
        return  positiveClickListener;
    }
    public View.OnClickListener getNegativeClickListener(){
        return negativeClickListener;

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.DialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_update_alert, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();

        TextView contentTxt = (TextView) getView().findViewById(R.id.tv_version);
        contentTxt.setText(getArguments().getString("content"));
        contentTxt.setGravity(contentTextGravity);

        TextView titleTxt = (TextView) getView().findViewById(R.id.title);
        titleTxt.setText(getArguments().getString("title"));


        cfmButton = (Button) getView().findViewById(R.id.btn_confirm);

        String cfmText = getArguments().getString("button");
        cfmButton.setText(cfmText);

        Button cancButton = (Button) getView().findViewById(R.id.btn_cancel);
        cancButton.setText(getArguments().getString("cancButton"));

        divide_line = getView().findViewById(R.id.divide_line);

        // clsButton refers to the same view as cancButton; the negative listener setter attaches
        // to this field.
        clsButton = (Button) getView().findViewById(R.id.btn_cancel);

        // Re-applying the stored listener here is what wires it to the button, since a setter
        // called before onStart found cfmButton null and only kept the value.
        if (!TextUtils.isEmpty(cfmText)) {
            setPositiveClickListener(positiveClickListener);
        } else {
            getView().findViewById(R.id.btn_confirm).setVisibility(View.GONE);
            setSingleBackground(cancButton);
            divide_line.setVisibility(View.GONE);
        }
        // Without a negative listener the cancel button is removed and the confirm button loses
        // its margins so it fills the row alone.
        if(negativeClickListener!=null){
            setNegativeClickListener(negativeClickListener);
        }else{
            getView().findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            divide_line.setVisibility(View.GONE);
            setSingleBackground(cfmButton);
            LinearLayout.LayoutParams p=(LinearLayout.LayoutParams)getView().findViewById(R.id.btn_confirm).getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            getView().findViewById(R.id.btn_confirm).setLayoutParams(p);

        }


    }

    public void setTextGravity(int gravity) {
        contentTextGravity = gravity;
    }

    /**
     * Needs the view to exist, so call it only after onCreateView; unlike onStart it leaves the
     * listeners untouched.
     */
    public void hideCfmButton() {

        Button cfmButton=(Button)getView().findViewById(R.id.btn_confirm);
        cfmButton.setVisibility(View.GONE);
        divide_line.setVisibility(View.GONE);
        Button cancelButton=(Button)getView().findViewById(R.id.btn_cancel);


        setSingleBackground(cancelButton);

    }
    public void setPositiveClickListener(View.OnClickListener positiveClickListener) {
        // A null listener falls back to this fragment, so the button still dismisses the dialog.
        if(cfmButton != null) cfmButton.setOnClickListener(positiveClickListener == null ? this : positiveClickListener);
        this.positiveClickListener = positiveClickListener;
    }

    public void setNegativeClickListener(View.OnClickListener negativeClickListener) {
        if(clsButton != null) clsButton.setOnClickListener(negativeClickListener == null ? this : negativeClickListener);
        this.negativeClickListener = negativeClickListener;
    }
    @Override
    public void onClick(View v) {
        dismiss();
    }

    /**
     * Swaps in the background used when one button fills the row; a null button is ignored.
     */
    private void setSingleBackground(Button button) {
        if (button != null) {
            Drawable drawable = getResources().getDrawable(R.drawable.dialog_btn_background_left_right_b);
            button.setBackgroundDrawable(drawable);
        }

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Committing with commitAllowingStateLoss avoids the exception a plain commit throws once
        // the host's state has been saved, at the cost that the dialog may not be restored with
        // that state.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }

    @Override
    public void dismiss() {
        dismissAllowingStateLoss();
    }
}
