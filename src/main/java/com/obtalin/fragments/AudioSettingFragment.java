/*
 * Bottom panel of recording audio settings that reads its starting state from the Configure
 * singleton and writes every change straight back to it. It holds voice and accompaniment volume
 * bars, a tone stepper, a choice of reverb presets with a panel of custom reverb parameters, and a
 * voice-move bar. onActivityCreated runs initView, which binds the views and installs the
 * listeners; most public methods use those fields or getView() and so need it to have run first.
 * Custom reverb parameters live in the static Reverber.mCustom1PresetOption array, converted to
 * and from seek bar progress by resetRecordCustomData and saveReverOption. Reverb changes go out
 * on the default EventBus; volume and voice-move changes go through optional listeners.
 */
package com.obtalin.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtalin.Configure;
import com.obtalin.R;
import com.obtalin.activity.SongEditActivity;
import com.obtalin.audio.Reverber;
import com.obtalin.component.seekbar.DiscreteSeekBar;
import com.obtalin.component.seekbar.RuleSeekBar;
import com.obtalin.component.seekbar.VoiceTransformer;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.template.OnChangedListener;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

public class AudioSettingFragment extends BaseFragment {
    public static final String TAG = "AudioSettingFragment";
    /**
     * Public arrow icon that expands or collapses the host's setting layout; setMvMode shows it
     * only in MV mode.
     */
    public ImageView iv_move_setting;
    private SeekBar sb_voice_volume;
    private SeekBar sb_music_volume;
    private TextView tv_tone_value;

    /**
     * Row holding the voice-move bar, shown or hidden by showVoiceMoveView.
     */
    private View ll_voice_move;
    /**
     * Voice-move bar; its value is reported only when a touch ends, not while dragging.
     */
    private RuleSeekBar sb_voice_move;
    //记录上次移动音的滑动条的值
    private int mLastMoveVoiceProgress = 0;
    /**
     * Written by setMvMode and read back only there.
     */
    private boolean mIsMvMode = false;
    /**
     * Told (previous progress, new progress) each time the user releases the voice-move bar.
     */
    private OnChangedListener<Integer, Integer> mOnMoveVoiceChangedListener = null;
    /** Told (voice progress, music progress), 0 to 100 each, when the user moves either. */
    private OnChangedListener<Integer, Integer> mOnVolumeChangeListener = null;


    public AudioSettingFragment() {
    }

    public void setOnMoveVoiceChangedListener(OnChangedListener<Integer, Integer> mOnMoveVoiceChangedListener) {
        this.mOnMoveVoiceChangedListener = mOnMoveVoiceChangedListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_audio_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound here and not in onCreateView, since the lookup helpers go through
        // getView(), which is null until onCreateView has returned.
        initView();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Binds views, loads stored values and installs all listeners; a second call would reload the
     * values and replace each listener.
     */
    public void initView() {
        iv_move_setting = findImageViewById(R.id.iv_move_setting);
        iv_move_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                moveSettingFragment();
            }
        });

        //人声音量
        sb_voice_volume = findSeekBarById(R.id.sb_voice_volume);
        float volume = Configure.ins().getRecordVoiceVolume();
        // The stored gain maps to progress at 50 per 1.0, so 0.8 becomes 40; the cast truncates,
        // so 0.79 gives 39.
        sb_voice_volume.setProgress((int) (volume * 50));
        // The listener is installed after the initial setProgress, so loading the stored value
        // does not write it back to Configure.
        sb_voice_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Inverse of the mapping above: progress 50 gives 1.0f and 25 gives 0.5f.
                float volume = progress / 50.0f;
                //音量为0时改用0.01
                if (volume == 0.0f) {
                    volume = 0.01f;
                }
                Configure.ins().setRecordVoiceVolume(volume);
                // Programmatic changes, such as setVolume, still store the gain but do not notify
                // the listener.
                if (fromUser) notifyVolumeChanged();
            }
        });

        //伴奏音量
        sb_music_volume = findSeekBarById(R.id.sb_music_volume);
        // Reuses the local from the voice bar, with the same 50-per-1.0 mapping.
        volume = Configure.ins().getRecordMusicVolume();
        sb_music_volume.setProgress((int) (volume * 50));
        sb_music_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                float volume = progress / 50.0f;
                //音量为0时改用0.01
                if (volume == 0.0f) {
                    volume = 0.01f;
                }
                Configure.ins().setRecordMusicVolume(volume);
                if (fromUser) notifyVolumeChanged();
            }
        });

        //伴奏音高修改
        tv_tone_value = findTextViewById(R.id.tv_tone_value);

        // The stored tone is shown with a sign; after this the label, not Configure, feeds each
        // step of the buttons below.
        int val = Configure.ins().getRecordMusicTone();
        this.setToneText(val);

        findImageViewById(R.id.iv_tone_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The current value is parsed back from the label, so the label must stay in
                // setToneText's format; a step that would leave -12..12 is dropped and nothing is
                // stored, so at -12 this button does nothing.
                int val = AudioSettingFragment.this.getToneTextInt() - 1;
                if (val < -12 || val > 12) return;

                Configure.ins().setRecordMusicTone(val);
                AudioSettingFragment.this.setToneText(val);
            }
        });

        findImageViewById(R.id.iv_tone_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same as the left button in the other direction: at +12 the tap is ignored.
                int val = AudioSettingFragment.this.getToneTextInt() + 1;
                if (val < -12 || val > 12) return;

                Configure.ins().setRecordMusicTone(val);
                AudioSettingFragment.this.setToneText(val);
            }
        });

        // Reverb
        findViewById(R.id.ll_record_room).setOnClickListener(reverbClickListener);
        findViewById(R.id.ll_record_ktv).setOnClickListener(reverbClickListener);
        findViewById(R.id.ll_record_concert).setOnClickListener(reverbClickListener);
        findViewById(R.id.ll_record_theater).setOnClickListener(reverbClickListener);
        findViewById(R.id.ll_record_custom1).setOnClickListener(reverbClickListener);

        // All seven parameter bars share one listener, and a user move on any one of them re-saves
        // the values of all seven.
        findSeekBarById(R.id.SB_OPTION_WIDTH).setOnSeekBarChangeListener(seniorSeekBarChangeListener);
        findSeekBarById(R.id.SB_OPTION_DRY).setOnSeekBarChangeListener(seniorSeekBarChangeListener);
        findSeekBarById(R.id.SB_OPTION_WET).setOnSeekBarChangeListener(seniorSeekBarChangeListener);
        findSeekBarById(R.id.SB_OPTION_PREDELAY).setOnSeekBarChangeListener(seniorSeekBarChangeListener);
        findSeekBarById(R.id.SB_OPTION_RT60).setOnSeekBarChangeListener(seniorSeekBarChangeListener);
        findSeekBarById(R.id.SB_OPTION_DIFFUSION1).setOnSeekBarChangeListener(seniorSeekBarChangeListener);
        findSeekBarById(R.id.SB_OPTION_DAMP).setOnSeekBarChangeListener(seniorSeekBarChangeListener);

        // Type codes here are 0 room, 1 ktv, 2 concert, -1 theater and 4 custom1, matching the
        // codes reverbClickListener stores. Any other value leaves every check mark as the layout
        // inflates it.
        int reverb = Configure.ins().getRecordReverType();
        if (reverb == 0) {
            findViewById(R.id.iv_checked_record_room).setVisibility(View.VISIBLE);
        } else if (reverb == 1) {
            findViewById(R.id.iv_checked_record_ktv).setVisibility(View.VISIBLE);
        } else if (reverb == 2) {
            findViewById(R.id.iv_checked_record_concert).setVisibility(View.VISIBLE);
        } else if (reverb == -1) {
            findViewById(R.id.iv_checked_record_theater).setVisibility(View.VISIBLE);
        } else if (reverb == 4) {
            findViewById(R.id.iv_checked_record_custom1).setVisibility(View.VISIBLE);
            // Custom also opens the parameter panel, which the other presets leave as inflated.
            onShowSenior(null);
        }
        // Fills the parameter bars from the stored custom options whatever preset is chosen; their
        // listener is already installed, but these changes arrive with fromUser false and so save
        // nothing.
        resetRecordCustomData();

        ll_voice_move = findViewById(R.id.ll_voice_move);
        // The layout must hold a RuleSeekBar at this id, or the cast throws.
        sb_voice_move = (RuleSeekBar) findViewById(R.id.sb_voice_move);
        sb_voice_move.setNumericTransformer(new VoiceTransformer());
        sb_voice_move.setRuleCount(3);
        sb_voice_move.setOnProgressChangeListener(new com.obtalin.component.seekbar.DiscreteSeekBar.
                OnProgressChangeListener() {
            @Override
            public void onProgressChanged(com.obtalin.component.seekbar.DiscreteSeekBar seekBar, int value, boolean fromUser) {

            }
            @Override
            public void onStartTrackingTouch(com.obtalin.component.seekbar.DiscreteSeekBar seekBar) {

            }
            @Override
            public void onStopTrackingTouch(com.obtalin.component.seekbar.DiscreteSeekBar seekBar) {
                // Progress is read only at release, so one drag yields one callback.
                int progress = seekBar.getProgress();
                if (mOnMoveVoiceChangedListener != null) {
                    // On the first release the previous value is the initial 0.
                    mOnMoveVoiceChangedListener.onChanged(mLastMoveVoiceProgress,progress);
                }
                // Updated after notifying, so the listener sees both the old and the new value.
                mLastMoveVoiceProgress = progress;
                LogUtils.e(TAG, "onStopTrackingTouch:" + progress);
            }
        });

    }

    //--------------------------------------------------------------------------

    public void setOnVolumeChangeListener(OnChangedListener<Integer, Integer> listener) {
        mOnVolumeChangeListener = listener;
    }

    /**
     * Reports the raw progress of both bars, not the gains stored in Configure.
     */
    private void notifyVolumeChanged() {
        if (mOnVolumeChangeListener != null) {
            mOnVolumeChangeListener.onChanged(sb_voice_volume.getProgress(), sb_music_volume.getProgress());
        }
    }

    /** The music volume, 0 to 100. */
    public int getVolume() {
        return sb_music_volume.getProgress();
    }

    /**
     * Changes the music bar with fromUser false: Configure gets the new gain through the bar's
     * listener, but mOnVolumeChangeListener is not told.
     */
    public void setVolume(int volume) {
        sb_music_volume.setProgress(volume);
    }

    /**
     * Enables or disables only the two volume bars; the tone, reverb and voice-move controls are
     * left as they are.
     */
    public void setActive(boolean active) {
        sb_voice_volume.setEnabled(active);
        sb_music_volume.setEnabled(active);
    }

    public void showPanel() {
        // These three panel methods check getView() so they can be called before the view exists
        // or after it is destroyed; getPanelVisibility then reports GONE.
        if (getView() != null) getView().setVisibility(View.VISIBLE);
    }

    public void hidePanel() {
        if (getView() != null) getView().setVisibility(View.GONE);
    }

    public int getPanelVisibility() {
        return getView() == null ? View.GONE : getView().getVisibility();
    }

    /**
     * Writes into the static array shared by every instance and persists the whole array on each
     * call; option is the array index, so an index outside the array throws.
     */
    public void setReverOption(int option, float val) {
        Reverber.mCustom1PresetOption[option] = val;
        Reverber.saveCustomPresetOptionArray();
    }

    public float getReverOption(int option) {
        return Reverber.mCustom1PresetOption[option];
    }

    /**
     * Each of the seven parameters has its own offset and scale from stored value to progress, and
     * saveReverOption applies the inverse. Labels show whole numbers for dry, wet, predelay and
     * damp, and the float for the others.
     */
    public void resetRecordCustomData() {
        float val;
        int progress;

        val = getReverOption(1);
        findTextViewById(R.id.OPTION_WIDTH).setText("" + String.valueOf(val));
        // Width is scaled by 100 and offset by 100, so 0.5 gives 150 and -1.0 gives 0.
        progress = (int) (val * 100.0f) + 100;
        findSeekBarById(R.id.SB_OPTION_WIDTH).setProgress(progress);

        val = getReverOption(2);
        findTextViewById(R.id.OPTION_DRY).setText("" + String.valueOf((int) val));
        // Dry and wet are offset by 60, so -10 gives 50; the int cast truncates toward zero, so
        // -10.7 also gives 50.
        progress = (int)val + 60;
        findSeekBarById(R.id.SB_OPTION_DRY).setProgress(progress);

        val = getReverOption(3);
        findTextViewById(R.id.OPTION_WET).setText("" + String.valueOf((int) val));
        progress = (int)val  + 60;
        findSeekBarById(R.id.SB_OPTION_WET).setProgress(progress);

        val = getReverOption(4);
        findTextViewById(R.id.OPTION_PREDELAY).setText("" + String.valueOf((int) val));
        // Predelay is offset by 200, so 0 gives 200.
        progress = (int)val + 200;
        findSeekBarById(R.id.SB_OPTION_PREDELAY).setProgress(progress);

        val = getReverOption(5);
        findTextViewById(R.id.OPTION_RT60).setText("" + String.valueOf(val));
        // RT60 and diffusion are scaled by 100 with no offset, so 1.25 gives 125.
        progress = (int) (val * 100.0f);
        findSeekBarById(R.id.SB_OPTION_RT60).setProgress(progress);

        val = getReverOption(8);
        findTextViewById(R.id.OPTION_DIFFUSION1).setText("" + String.valueOf(val));
        progress = (int) (val * 100.0f);
        findSeekBarById(R.id.SB_OPTION_DIFFUSION1).setProgress(progress);

        val = getReverOption(11);
        findTextViewById(R.id.OPTION_DAMP).setText("" + String.valueOf((int) val));
        progress = (int)val;
        // Damp is offset by 10, so 0 gives 10.
        findSeekBarById(R.id.SB_OPTION_DAMP).setProgress(progress + 10);
    }

    /**
     * Reads all seven bars, refreshes their labels and stores each value, so one call saves the
     * array seven times.
     */
    public void saveReverOption() {
        int progress;
        float val;

        progress = findSeekBarById(R.id.SB_OPTION_WIDTH).getProgress();
        // Progress 150 gives 50 and then 0.5f; progress 0 gives -1.0f.
        val = (float)progress - 100.0f;
        val = val/100.0f;
        findTextViewById(R.id.OPTION_WIDTH).setText("" + String.valueOf(val));
        setReverOption(1, val);

        // The offset is taken off in integer math before the float conversion, so dry progress 50
        // gives -10.
        progress = findSeekBarById(R.id.SB_OPTION_DRY).getProgress() - 60;
        val = (float)progress;
        findTextViewById(R.id.OPTION_DRY).setText("" + String.valueOf((int) val));
        setReverOption(2, val);

        progress = findSeekBarById(R.id.SB_OPTION_WET).getProgress() - 60;
        val = (float)progress;
        findTextViewById(R.id.OPTION_WET).setText("" + String.valueOf((int) val));
        setReverOption(3, val);

        progress = findSeekBarById(R.id.SB_OPTION_PREDELAY).getProgress() - 200;
        val = (float)progress;
        findTextViewById(R.id.OPTION_PREDELAY).setText("" + String.valueOf((int) val));
        setReverOption(4, val);

        progress = findSeekBarById(R.id.SB_OPTION_RT60).getProgress();
        // The cast binds before the division, so this is float division: 125 gives 1.25f.
        val = (float)progress/100.0f;
        findTextViewById(R.id.OPTION_RT60).setText("" + String.valueOf(val));
        setReverOption(5, val);

        progress = findSeekBarById(R.id.SB_OPTION_DIFFUSION1).getProgress();
        val = (float)progress/100.0f;
        findTextViewById(R.id.OPTION_DIFFUSION1).setText("" + String.valueOf(val));
        setReverOption(8, val);

        progress = findSeekBarById(R.id.SB_OPTION_DAMP).getProgress() - 10;
        val = (float)progress;
        findTextViewById(R.id.OPTION_DAMP).setText("" + String.valueOf((int) val));
        setReverOption(11, val);
    }

    //--------------------------------------------------------------------------
    public void setCantataMode(boolean bCantata) {
        findLinearLayoutById(R.id.ll_music).setVisibility(bCantata ? View.GONE:View.VISIBLE);
        findLinearLayoutById(R.id.ll_pitch).setVisibility(bCantata ? View.GONE:View.VISIBLE);
    }

    public void setMvMode(boolean bMV) {
        mIsMvMode = bMV;
        // Needs initView to have run, since iv_move_setting is assigned there.
        iv_move_setting.setVisibility(mIsMvMode ? View.VISIBLE:View.GONE);
    }

    public void moveSettingFragment() {
        // The host must be a SongEditActivity, or the cast throws; the arrow icon is swapped on
        // each toggle.
        SongEditActivity activity = (SongEditActivity) getActivity();
        if (activity.isExpandSettingLayout()) {
            activity.CollectSettingLayout();
            iv_move_setting.setImageResource(R.drawable.arrow_move_up);
        } else {
            activity.ExpandSettingLayout();
            iv_move_setting.setImageResource(R.drawable.arrow_move_down);
        }
    }

    public void showVoiceMoveView(boolean bShow) {
        // The null check lets callers use this before initView has bound the row.
        if (ll_voice_move != null) {
            ll_voice_move.setVisibility(bShow ? View.VISIBLE:View.GONE);
        }
    }

    //--------------------------------------------------------------------------
    //音调显示
    public void setToneText(int val) {
        // Formats with a space after the sign: -3 becomes "- 3", 5 becomes "+ 5" and 0 stays "0".
        String str = String.valueOf(val);
        if (val < 0) {
            str = str.replace("-", "- ");
        } else if (val > 0) {
            str = "+ " + str;
        }
        this.tv_tone_value.setText(str);
    }

    public int getToneTextInt() {
        // Undoes setToneText: "+ 5" becomes "5" and "- 3" becomes "-3"; any other label text makes
        // Integer.valueOf throw NumberFormatException.
        return Integer.valueOf(tv_tone_value.getText().toString().replace("+", "").replace(" ", ""));
    }
    //--------------------------------------------------------------------------

    SeekBar.OnSeekBarChangeListener seniorSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user moves save, so the programmatic setProgress calls in resetRecordCustomData
            // neither write back nor post events.
            if (fromUser) {
                saveReverOption();

                int reverbType = Configure.ins().getRecordReverType();
                // Posts the stored preset code with the change event, whichever preset is
                // selected.
                EventBus.getDefault().post(new EventData(ShowEvent.ON_REVER_CHANGED, reverbType));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    };

    /**
     * Shared by the five preset rows and dispatched on view id.
     */
    private View.OnClickListener reverbClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            int reverbType = Configure.ins().getRecordReverType();
            // Each branch runs only when the tapped preset differs from the stored one, so tapping
            // the current preset does nothing.
            if (id == R.id.ll_record_room && reverbType != 0) {

                // Order matters: clear every check mark and the parameter panel, mark the new one,
                // store the code, then reload the parameter bars.
                resetReverbBtnUI();
                findViewById(R.id.iv_checked_record_room).setVisibility(View.VISIBLE);
                Configure.ins().setRecordReverType(0);
                onReverbChanged();

            } else if (id == R.id.ll_record_ktv && reverbType != 1) {

                resetReverbBtnUI();
                findViewById(R.id.iv_checked_record_ktv).setVisibility(View.VISIBLE);
                Configure.ins().setRecordReverType(1);
                onReverbChanged();

            } else if (id == R.id.ll_record_concert && reverbType != 2) {

                resetReverbBtnUI();
                findViewById(R.id.iv_checked_record_concert).setVisibility(View.VISIBLE);
                Configure.ins().setRecordReverType(2);
                onReverbChanged();

            } else if (id == R.id.ll_record_theater && reverbType != -1) {

                resetReverbBtnUI();
                findViewById(R.id.iv_checked_record_theater).setVisibility(View.VISIBLE);
                Configure.ins().setRecordReverType(-1);
                onReverbChanged();

            } else if (id == R.id.ll_record_custom1 && reverbType != 4) {

                resetReverbBtnUI();
                findViewById(R.id.iv_checked_record_custom1).setVisibility(View.VISIBLE);
                Configure.ins().setRecordReverType(4);
                // Must follow resetReverbBtnUI, which has just hidden the parameter panel.
                onShowSenior(null);
                onReverbChanged();
            }
        }
    };

    /**
     * Takes a View so it can double as a click handler; the code here passes null.
     */
    public void onShowNormal(View view) {
        findViewById(R.id.ll_senior).setVisibility(View.GONE);
    }

    public void onShowSenior(View view) {
        findViewById(R.id.ll_senior).setVisibility(View.VISIBLE);
    }

    /**
     * Also hides the parameter panel through onShowNormal.
     */
    public void resetReverbBtnUI() {
        findViewById(R.id.iv_checked_record_room).setVisibility(View.GONE);
        findViewById(R.id.iv_checked_record_ktv).setVisibility(View.GONE);
        findViewById(R.id.iv_checked_record_concert).setVisibility(View.GONE);
        findViewById(R.id.iv_checked_record_theater).setVisibility(View.GONE);
        findViewById(R.id.iv_checked_record_custom1).setVisibility(View.GONE);
        onShowNormal(null);
    }

    public void updateUI(int sb_id, int tv_id, int value) {
        findTextViewById(tv_id).setText("" + String.valueOf(value));
        // Sets the label for tv_id and posts ON_REVER_OPTION on the default EventBus.
        EventBus.getDefault().post(new EventData(ShowEvent.ON_REVER_OPTION));
    }

    /**
     * Logs the stored type and reloads the parameter bars from the custom options.
     */
    public void onReverbChanged() {
        LogUtils.d(TAG, "RecordReverType => " + Configure.ins().getRecordReverType());
        resetRecordCustomData();
    }

    public void hidePitchSetting() {
        findViewById(R.id.ll_pitch).setVisibility(View.GONE);
    }

    public int getVisibility() {
        // Unlike getPanelVisibility this does not check getView(), so it throws when no view
        // exists.
        return this.getView().getVisibility();
    }

    public void show() {
        // Made visible before the slide-in starts.
        this.setVisible(View.VISIBLE);
        Animation bottomInAnim = AnimationUtils.loadAnimation(this.getActivity(),
                R.anim.slide_bottom_in);
        this.getView().startAnimation(bottomInAnim);
    }

    public void dismiss() {
        Animation bottomOutAnim = AnimationUtils.loadAnimation(this.getActivity(),
                R.anim.slide_bottom_out);
        bottomOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
               // Visibility changes to GONE only when the slide-out ends, so the view stays shown
               // while it slides.
               setVisible(View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }
        });
        this.getView().startAnimation(bottomOutAnim);
    }
}
