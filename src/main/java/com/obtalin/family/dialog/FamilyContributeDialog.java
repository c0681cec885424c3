/*
 * Shows a card where the current user types an amount of popularity to give to a family, then
 * sends it. newInstance puts the family into the arguments and onCreate reads it back.
 * onViewCreated fills the card from that family and from the cached user. The submit click checks
 * the input, locks the button and starts the contribute request. Results come back through
 * onSuccess or onError, which keep only family.contribute results and pass them to
 * handleContributeResult. That method restores the button and shows the outcome; on success it
 * lowers and caches the user's popularity and closes the dialog.
 */
package com.obtalin.family.dialog;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.http.Response;
import com.obtalin.R;
import com.obtalin.AppData;
import com.obtalin.component.AvatarView;
import com.obtalin.dialog.BaseCustomDialog;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.family.request.FamilyRequestManager;
import com.obtalin.family.net.callback.FamilyListener;
import com.obtalin.family.net.callback.FamilyJsonReader;
import com.obtalin.family.net.callback.ErrorEvent;
import com.obtalin.family.net.callback.FamilySuccessEvent;
import com.obtalin.family.model.FamilyInfo;
import com.obtalin.family.utils.KeyboardUtils;
import com.obtalin.family.utils.FamilyLifecycleCheck;
import com.obtalin.family.utils.FamilyRequestHandler;
import com.obtalin.model.UserInfo;
import com.obtalin.util.InputRangeWatcher;
import com.obtalin.util.ToastUtils;
import com.obtalin.util.ToastUtils2;
import com.obtalin.util.DensityUtils;
import com.utils.ViewInject;
import com.utils.ViewInjector;

public class FamilyContributeDialog extends BaseCustomDialog implements View.OnClickListener, FamilyListener, FamilyLifecycleCheck {

    @ViewInject(bindClick = true, id = R.id.close)
    private View close;
    @ViewInject(id = R.id.family_photo)
    private ImageView family_photo;
    @ViewInject(bindClick = true, id = R.id.submit)
    private Button submit;
    @ViewInject(id = R.id.tv_family_glory)
    private TextView tv_family_glovy;
    @ViewInject(id = R.id.avatar)
    private AvatarView avatar;
    @ViewInject(id = R.id.tv_people_glory)
    private TextView tv_people_glovy;
    @ViewInject(id = R.id.edit_input)
    private EditText edit_input;
    @ViewInject(id = R.id.tv_content)
    private TextView tv_content;

    /**
     * Family shown on the card; null when the argument was missing or unreadable, which every
     * later use checks.
     */
    private FamilyInfo familyInfo;

    private FamilyRequestHandler requestHandler;

    /**
     * The key "family_info" must match the one onCreate reads, or the dialog opens with no family.
     */
    public static FamilyContributeDialog newInstance(FamilyInfo family) {
        FamilyContributeDialog dlg = new FamilyContributeDialog();
        Bundle args = new Bundle();
        args.putParcelable("family_info", family);
        dlg.setArguments(args);

        return dlg;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Width fills the window while height follows the card layout.
        setSize(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        disableAnimation();

        // If the argument is missing or cannot be read, familyInfo stays null. submitContribution
        // turns a null family into a data error toast.
        try {
            familyInfo = getArguments().getParcelable("family_info");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The dialog is passed in both roles, so contribute results arrive in onSuccess or
        // onError, and isDialogActive reports whether the host activity is still running.
        requestHandler = new FamilyRequestHandler(this, this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_family_contribute_card, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before any injected field is used; the fields marked bindClick (close and
        // submit) get this dialog as their click listener, which is how their taps reach onClick.
        ViewInjector.inject(this, view, this);

        // A tap on the root view, outside the card, closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Returning false leaves the touch unconsumed, so hiding the keyboard does not stop the
        // touch's normal handling.
        view.findViewById(R.id.fl_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(edit_input);
                return false;
            }
        });


        // Without a family the photo, honor and popularity lines keep whatever the layout shows.
        if (familyInfo != null) {
            Glide.with(getActivity())
                    .load(familyInfo.pic)
                    .placeholder(R.drawable.default_avatar)
                    .error(R.drawable.default_avatar)
                    .override(160, 160)
                    .diskCacheStrategy(DiskCacheStrategy.RESULT)
                    .centerCrop()
                    .into(family_photo);

            tv_family_glovy.setText(this.getString(R.string.family_honner_format, DensityUtils.formatNumber(familyInfo.honor)));

            UserInfo user = UserInfoManager.getInstance().getMyInfo();
            // Popularity falls back to 0 when there is no cached user or no popularity info, so
            // the line then shows a formatted 0.
            int popularity = 0;
            if (user != null) {
                popularity = user.popularityInfo == null ? 0 : user.popularityInfo.popularity;
            }

            tv_people_glovy.setText(getString(R.string.family_popularity_format_, DensityUtils.formatNumber(popularity)));
        }

        // The avatar always shows the logged-in user from the token, whether or not a family was
        // given.
        avatar.setUid(AppData.getInstance().tokenInfo.uid);

        submit.setText(R.string.contribution);

        // Input is bounded to 1..99999. That fits in an int, so the parseInt in submitContribution
        // does not overflow for input in range.
        edit_input.addTextChangedListener(new InputRangeWatcher(edit_input, 1, 99999));
        // A missing family gives null content, which clears the text view.
        String content = familyInfo == null ? null : familyInfo.contributeContent;
        tv_content.setText(content);
    }

    @Override
    public void onClick(View v) {
        // Clicks from any other view id are ignored.
        switch (v.getId()) {
            case R.id.submit:
                KeyboardUtils.hideKeyboard(edit_input);
                submitContribution();
                break;
            case R.id.close:
                KeyboardUtils.hideKeyboard(edit_input);
                dismiss();
                break;
        }
    }

    private void submitContribution() {
        // A family id of 0 or below is treated as bad data, as is a missing family, and no request
        // is sent.
        if (familyInfo == null || familyInfo.id <= 0) {
            ToastUtils2.show(R.string.data_error);
            return;
        }

        String content = edit_input.getText().toString().trim();
        if (TextUtils.isEmpty(content)) {
            ToastUtils2.show(R.string.family_contribution_input_not_null);
            return;
        }

        // The trimmed text is parsed as a decimal number, so " 250 " becomes 250.
        int contribution = Integer.parseInt(content);


        // The button stays disabled and shows please_wait until handleContributeResult calls
        // resetSubmitButton, so a second submit can't start while one is pending.
        submit.setEnabled(false);
        submit.setText(R.string.please_wait);
        FamilyRequestManager.getInstance().contribute(familyInfo.id, contribution, requestHandler);
    }

    /**
     * contributed is the "popularity" value read back from the request params. On success it is
     * subtracted from the local popularity and clamped at 0 before saving, e.g. 120 - 500 gives 0.
     */
    private void handleContributeResult(boolean success, Object data, int contributed) {
        // Resetting first means every outcome (network error, error code, refused or accepted)
        // makes the button usable again.
        resetSubmitButton();

        if (success) {
            // The success path gets the raw response text; isSuccess checks the response as a
            // whole, and then the boolean "result" inside its data decides whether the
            // contribution was accepted.
            Response response = new Response(data.toString());
            if (response.isSuccess()) {
                if (response.getJSONFromData().optBoolean("result")) {

                    dismiss();

                    UserInfo user = UserInfoManager.getInstance().getMyInfo();
                    if (user != null && user.popularityInfo != null) {
                        user.popularityInfo.popularity = Math.max(0, user.popularityInfo.popularity - contributed);

                        UserInfoManager.getInstance().cacheUserInfo(user);
                    }

                    ToastUtils2.show(R.string.family_contribution_success);
                } else {
                    ToastUtils2.show(R.string.family_contribution_faiture);
                }
            } else {
                // A response that is not a success shows its code instead of a message.
                ToastUtils.show(response.code);
            }
        } else {
            // On the error path, data is the ErrorEvent itself, because onError passes the event
            // and not its data.
            ToastUtils.show(((ErrorEvent) data).getMessage());
        }
    }

    private void resetSubmitButton() {
        // Once the fragment is being removed, its views are left as they are.
        if (isRemoving()) {
            return;
        }

        submit.setText(R.string.contribution);
        submit.setEnabled(true);
    }

    @Override
    public void onSuccess(FamilySuccessEvent event) {
        // The command name comes from the request params, so results from other family requests
        // sent through the same handler are told apart and ignored. A missing or empty cmd ends
        // the method.
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequestParams());
        String cmd = reader.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("family.contribute")) {
            int num = reader.getInt("popularity");
            handleContributeResult(true, event.getData(), num);
        }
    }

    @Override
    public void onError(ErrorEvent event) {
        // Same filtering as onSuccess, but the whole event goes on, so its message can be shown.
        FamilyJsonReader reader = new FamilyJsonReader(event.getRequestParams());
        String cmd = reader.getString("cmd");
        if (TextUtils.isEmpty(cmd)) {
            return;
        }
        if (cmd.equals("family.contribute")) {
            int num = reader.getInt("popularity");
            handleContributeResult(false, event, num);
        }
    }

    @Override
    public boolean isDialogActive() {
        // False when the fragment has no activity or the activity is finishing.
        return getActivity() != null && !getActivity().isFinishing();
    }
}
