/*
 * Shows the currently recommended song, with a blurred backdrop, a rotating round cover, singer
 * avatar, lyrics, a seek bar and playback buttons, and passes user actions to a
 * MusicPlayerPresenter that calls back through the PlayerContract.PlayerView methods. The
 * presenter is created and told to load in onActivityCreate, started in onPostCreate, and told to
 * load again on each new intent. It then drives the screen through showSong, updateProgress,
 * updatePlayState, setFavorite, updateFocusState and setCoverRotating. Rotation state is kept in
 * isRotating and playPosition, and isTrackingTouch stops progress updates from moving the thumb
 * while the user drags.
 */
package com.obtalin.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.bumptech.glide.Glide;
import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.presenter.MusicPlayerPresenter;
import com.obtalin.presenter.PlayerContract;
import com.obtalin.component.AvatarView;
import com.obtalin.component.CircleImageView;
import com.obtalin.manager.ActivityLauncher;
import com.obtalin.manager.StatusBarHelper;
import com.obtalin.model.SongSummary;
import com.obtalin.musicbox.MusicBoxActivity;
import com.obtalin.musicbox.MusicBoxCommand;
import com.obtalin.musicbox.MusicBoxEventBus;
import com.obtalin.songlyric.LyricView;
import com.obtalin.util.BlurTransformation;
import com.obtalin.util.LyricLoader;
import com.obtalin.util.WindowUtils;

import java.io.File;

public class SongRecommendActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener, PlayerContract.PlayerView
{
    private static final String TAG = SongRecommendActivity.class.getName();

    private ProgressBar loadingProgress;
    private ImageView blurView;
    private CircleImageView coverImage;
    private RelativeLayout infoLayout;
    private TextView singerNameView;
    private TextView songNameView;

    private AvatarView avatarView;

    /**
     * Pixel size the blurred backdrop is decoded at in showSong, so the blur works on a small
     * 200x200 bitmap.
     */
    private int coverSize = 200;

    private ObjectAnimator rotateAnimator;
    private ImageView favoriteButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar progressSeekBar;
    private ImageView playPauseButton;
    private TextView focusButton;
    private Drawable plusIcon;
    private Drawable focusedIcon;
    private LyricView lyricView;
    /**
     * Animator play time saved by stopRotation and restored by startRotation, so the cover resumes
     * from the angle where it stopped.
     */
    private long playPosition;
    private boolean isRotating;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch; while set, updateProgress leaves
     * the seek bar's progress alone.
     */
    private boolean isTrackingTouch;
    private MusicPlayerPresenter presenter;

    @Override
    protected void onActivityCreate(Bundle savedInstanceState) {
        super.onActivityCreate(savedInstanceState);
        setContentView(R.layout.activity_song_recommend);
        presenter = new MusicPlayerPresenter(this);
        plusIcon = getResources().getDrawable(R.drawable.button_blue_plus_icon);
        // setCompoundDrawables in updateFocusState uses these bounds as they are, so they must be
        // set once here or the icons would not draw.
        plusIcon.setBounds(0, 0, plusIcon.getIntrinsicWidth(), plusIcon.getIntrinsicHeight());
        focusedIcon = getResources().getDrawable(R.drawable.focus_true);
        focusedIcon.setBounds(0, 0, focusedIcon.getIntrinsicWidth(), focusedIcon.getIntrinsicHeight());

        ImageView canvasView = (ImageView) findViewById(R.id.img_canvas);
        canvasView.setBackgroundColor(Color.BLACK);
        // An alpha of 50 out of 255 gives a faint black layer over the blurred backdrop.
        canvasView.getBackground().setAlpha(50);

        findViewById(R.id.action_bar).setBackgroundColor(Color.TRANSPARENT);
        setActionTitle(getString(R.string.song_recommend_title));
        TextView changeMusicBoxButton = (TextView) findViewById(R.id.action_right);
        changeMusicBoxButton.setVisibility(View.VISIBLE);
        changeMusicBoxButton.setText(R.string.music_box_change_songs_list);
        changeMusicBoxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                openMusicBox(false);
            }
        });

        singerNameView  = (TextView) findViewById(R.id.tv_singer_name);
        songNameView = (TextView) findViewById(R.id.tv_song_name);
        avatarView = (AvatarView) findViewById(R.id.avatar);

        playPauseButton = (ImageView) findViewById(R.id.img_switch);
        playPauseButton.setOnClickListener(this);

        coverImage = (CircleImageView) findViewById(R.id.song_cover_iv);
        blurView = (ImageView) findViewById(R.id.img_blur);

        loadingProgress = (ProgressBar) findViewById(R.id.progress);
        focusButton = (TextView) findViewById(R.id.tv_focus);

        infoLayout = (RelativeLayout) findViewById(R.id.rl_infos);
        infoLayout.setVisibility(View.INVISIBLE);

        currentTimeView = (TextView) findViewById(R.id.time_current);
        totalTimeView = (TextView) findViewById(R.id.time);
        progressSeekBar = (SeekBar) findViewById(R.id.sb_controller);
        // Progress is a percentage, so the presenter receives values from 0 to 100 with max 100.
        progressSeekBar.setMax(100);
        // onTouch consumes every touch, so dragging stays blocked until updateProgress or
        // setSeekEnabled(true) removes this listener.
        progressSeekBar.setOnTouchListener(this);
        progressSeekBar.setOnSeekBarChangeListener(this);

        lyricView = (LyricView) findViewById(R.id.lyric_view);
        lyricView.setDrawByWord(false);
        lyricView.setLyricColor(Color.WHITE, false);

        // A full turn every 8 seconds, repeated with no end, at constant speed from the linear
        // interpolator.
        rotateAnimator = ObjectAnimator.ofFloat(coverImage, "rotation", 0, 359);
        rotateAnimator.setDuration(8000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        rotateAnimator.setInterpolator(new LinearInterpolator());
        favoriteButton = (ImageView) findViewById(R.id.img_favorites);
        setClickListeners(R.id.img_previous, R.id.img_next, R.id.img_favorites, R.id.img_list, R.id.tv_focus, R.id.song_cover_iv);
        // The first load happens before onPostCreate calls presenter.start().
        presenter.load();
    }

    @Override
    public void onClick(View v) {
        if (presenter == null) {
            return;
        }
        switch (v.getId()) {
            case R.id.img_previous:
                presenter.playPrevious();
                break;
            case R.id.img_next:
                presenter.playNext();
                break;
            case R.id.img_switch:
                togglePlay(v);
                break;
            case R.id.img_favorites:
                // The tag holds the Boolean last set by setFavorite; with no tag yet the song
                // counts as not a favorite, so the click asks for true.
                Object tag = v.getTag();
                boolean isFavorite = tag != null ? (Boolean) tag : false;
                presenter.setFavorite(!isFavorite);
                break;
            case R.id.img_list:
                presenter.showPlayList(getSupportFragmentManager());
                break;
            case R.id.tv_focus:
                presenter.toggleFocus();
                break;
            case R.id.song_cover_iv:
                presenter.onCoverClick();
                break;
            default:
                break;
        }
    }

    /**
     * Ids with no matching view are skipped, so an id left out of the layout does not throw.
     */
    private void setClickListeners(int... ids) {
        if (ids != null && ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                View v = findViewById(ids[i]);
                if (v != null) {
                    v.setOnClickListener(this);
                }
            }
        }
    }


    private void setActionTitle(CharSequence title) {
        ((TextView) findViewById(R.id.action_title)).setText(title);
    }

    @Override
    public void setSystemStatusBarTintEnabled(boolean on) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }
        // Turning translucency on needs mStatusBarTintEnabled. Turning it off always applies.
        if (on && !mStatusBarTintEnabled) {
            return;
        } else  {
            Window win = getWindow();
            // The mask limits the change to the translucent status flag; passing 0 as the value
            // clears it.
            win.setFlags(on ? WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS : 0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            StatusBarHelper statusBarHelper = new StatusBarHelper(this);
            //使状态栏透明
            statusBarHelper.setTintEnabled(on);
            if (on) {
                setStatusBarTint(statusBarHelper);
            }

            StatusBarHelper.StatusBarConfig config = statusBarHelper.getConfig();
            //返回顶部栏目需要留出状态栏高度
            findViewById(R.id.ll_base).setPadding(0, on ? config.getTopInset(false): 0, 0, 0);
        }

    }

    @Override
    public void setPresenter(PlayerContract.Presenter presenter) {
        // The cast throws ClassCastException for any presenter that is not a MusicPlayerPresenter.
        this.presenter = (MusicPlayerPresenter)presenter;
    }

    @Override
    public void updatePlayState()
    {
        if (presenter != null) {
            if (presenter.isPlaying()) {
                playPauseButton.setImageResource(R.drawable.menu_pause);
            } else {
                playPauseButton.setImageResource(R.drawable.menu_play);
            }
        }
    }

    @Override
    public void showLoading(boolean show)
    {
        loadingProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showSong(SongSummary song)
    {
        // Clears the previous song's blurred image so it is not shown while the new one loads.
        blurView.setImageBitmap(null);
        Glide.with(this).load(song.head)
                .asBitmap()
                .transform(new BlurTransformation(AppApplication.getContext()) {
            @Override
            protected int getBlurRadius(int width, int height) {
                // Radius is 8% of the shorter side, with a floor of 10: a 200x200 bitmap gives 16,
                // while 100x300 gives 8, which is raised to 10.
                int min = width > height ? height : width;
                int radius = (int) (min * 0.08f);
                if (radius < 10) {
                    radius = 10;
                }
                return radius;
            }
        })
                .dontAnimate()
                .override(coverSize, coverSize).into(blurView);
        Glide.with(this).load(song.head).placeholder(R.drawable.default_song_cover).centerCrop().into(coverImage);
        songNameView.setText(song.songName);
        singerNameView.setText(song.singerNick);

        avatarView.setUid(song.singerID);
        //先设置默认头像
        avatarView.setImageResource(R.drawable.default_avatar);
        //再发送加载头像任务
        avatarView.loadAvatar(song.singerID);

        infoLayout.setVisibility(View.VISIBLE);

        // Lyrics stay hidden until the loader returns a file that exists; if none arrives, the
        // view stays hidden and updateProgress skips it.
        lyricView.setIsValid(false);
        lyricView.setVisibility(View.GONE);
        LyricLoader.load(song, false, new LyricLoader.LyricFileCallback() {
            @Override
            public void onLoaded(File file) {
                if (file != null && file.exists()) {
                    lyricView.reset();
                    lyricView.loadLyric(file);
                    lyricView.setVisibility(View.VISIBLE);
                }
            }
        });


    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (presenter != null) {
            presenter.start();
        }
    }


    /**
     * The button icon is refreshed straight after the request, based on what presenter.isPlaying()
     * reports at that moment.
     */
    private void togglePlay(View view) {
        if (presenter != null) {
            if (presenter.isPlaying()) {
                presenter.pause();
            } else {
                presenter.play();
            }
            updatePlayState();

        }
    }

    @Override
    public void updateProgress(int diff, int buffer, String currentTime, String duration, long newPosition) {
        // Removing the touch blocker here means seeking becomes possible once the first progress
        // update arrives.
        progressSeekBar.setOnTouchListener(null);
        //只有拖动进行中， 才不接收seekbar的progress更新
        if (isTrackingTouch) {

        } else {
            // diff and buffer are on the seek bar's 0 to 100 scale set in onActivityCreate.
            progressSeekBar.setProgress(diff);
            progressSeekBar.setSecondaryProgress(buffer);
        }
        currentTimeView.setText(currentTime);
        totalTimeView.setText(duration);
        if (lyricView != null && lyricView.getVisibility() == View.VISIBLE) {
            // Only done when lyrics are shown, which is only after a lyric file has loaded.
            lyricView.updateToTime((int)newPosition);
        }
    }

    private void startRotation() {
        if (!isRotating) {
            isRotating = true;
            // start() restarts from zero, so the saved play time must be applied after it; for
            // example a saved 2000 ms puts the cover at about 90 degrees.
            rotateAnimator.start();
            rotateAnimator.setCurrentPlayTime(playPosition);
        }
    }

    private void stopRotation() {
        if (isRotating) {
            //保存旋转的位置，以便恢复
            playPosition = rotateAnimator.getCurrentPlayTime();
            rotateAnimator.cancel();
            isRotating = false;
        }
    }

    @Override
    public void resetProgress() {
        // Clearing the saved play time makes the next startRotation begin again at zero degrees.
        playPosition = 0;
        progressSeekBar.setProgress(0);
        progressSeekBar.setSecondaryProgress(0);
        currentTimeView.setText("00:00");
        totalTimeView.setText("00:00");
        //旋转位置重置在起始
        ViewHelper.setRotation(coverImage, 0f);
    }

    @Override
    public void setFavorite(boolean isFavorite) {
        // Re-enables the button, which may have been disabled while the presenter handled a
        // request.
        favoriteButton.setEnabled(true);
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.collected);
            favoriteButton.setTag(true);
        } else {
            favoriteButton.setImageResource(R.drawable.menu_favorites);
            favoriteButton.setTag(false);
        }
    }


    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only changes made by the user are forwarded; setProgress calls from updateProgress
        // report fromUser false and are ignored.
        if (presenter != null && fromUser) {
            presenter.onSeekProgressChanged(progress, seekBar.getMax());
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = true;
        // Called without a null check, unlike onClick.
        presenter.onSeekStart();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        isTrackingTouch = false;
        // The final position is sent once, on release; for example releasing at 25 calls
        // seekTo(25, 100).
        presenter.seekTo(seekBar.getProgress(), seekBar.getMax());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning true consumes the event, which is how seeking is blocked while this listener
        // is attached.
        return true;
    }

    @Override
    public void setPlayEnabled(boolean enabled) {
        playPauseButton.setEnabled(enabled);
    }

    @Override
    protected int getLayoutId() {
        // The layout is set directly in onActivityCreate.
        return 0;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        presenter.load();
    }

    @Override
    public void setCoverRotating(boolean startRotation) {
        if (startRotation) {
            startRotation();
        } else {
            stopRotation();
        }
    }

    @Override
    public void updateFocusState() {
        // Re-enables the focus button on every state refresh, before choosing the text, colour and
        // icon.
        setFocusEnabled(true);
        if (presenter != null) {
            if (presenter.isFocused()) {
                focusButton.setText(getString(R.string.focused));
                focusButton.setBackground(null);
                focusButton.setTextColor(getResources().getColor(R.color.defined_pure_white));
                focusButton.setCompoundDrawables(focusedIcon, null, null, null);
            } else {
                focusButton.setText(getString(R.string.attention));
                focusButton.setBackgroundResource(R.drawable.button_blue_bg);
                focusButton.setTextColor(getResources().getColor(R.color.defined_blue));
                focusButton.setCompoundDrawables(plusIcon, null, null, null);
            }
        }
    }

    @Override
    public Context getContext() {
        return this;
    }

    public void setFocusEnabled(boolean enabled) {
        focusButton.setEnabled(enabled);
    }

    /**
     * 播放区域是否可以进行拖动
     */
    @Override
    public void setSeekEnabled(boolean enabled) {
        // With the listener removed the seek bar handles touches itself; attaching this activity
        // blocks them again.
        if (enabled) {
            progressSeekBar.setOnTouchListener(null);
        } else {
            progressSeekBar.setOnTouchListener(this);
        }
    }


    @Override
    public boolean isActive() {
        // Active only while ActivityLauncher reports this instance as the current activity.
        return ActivityLauncher.getInstance().getCurrentActivity() == this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        WindowUtils.apply(false);

        updatePlayState();

        // If the music box has a pending command, its title becomes the window title.
        MusicBoxCommand command =  MusicBoxEventBus.getInstance().getCommand();
        if (command != null) {
            setTitle(command.getTitle());
        }
    }

    @Override
    protected void onActivityDestroy() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
    }

    @Override
    public void openMusicBox(boolean forResult) {
        final Intent trackIntent = new Intent();
        trackIntent.setClass(SongRecommendActivity.this, MusicBoxActivity.class);
        if (forResult) {
            // Request code 101 matches the check in onActivityResult.
            startActivityForResult(trackIntent, 101);
        } else {
            startActivity(trackIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 101){
            MusicBoxCommand cmd = MusicBoxEventBus.getInstance().getCommand();
            // 如果歌曲没选好，回这里的话，就退回到上层页面
            if (cmd==null){
                // Coming back from the music box with no command selected closes this screen too.
                finish();
            }
        }
    }
}
