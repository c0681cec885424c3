/*
 * Drives an on-screen playback bar made of views found under an anchor view, and keeps it in step
 * with the app-wide PlayerEngine and the current AdvancedPlayer. setHolder binds to the current
 * player's control and surface; while no player exists, it retries once a second through the
 * CHECK_HOLDER message. A SHOW_PROGRESS message loop refreshes the seek bar and time labels about
 * once per second while playback runs. Taps, key events and seek-bar drags go through
 * doPauseResume, start, pause or seekTo, and updatePausePlay then brings the pause button back in
 * line. Engine callbacks reset the bar on track prepare, change and stop. stop and gc clear the
 * listener, detach the surface and cancel both messages.
 */
package com.obtalin.player;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obtalin.AppApplication;
import com.obtalin.R;
import com.obtalin.controller.BaseController;
import com.obtalin.media.PlayerEngine;
import com.obtalin.media.PlayerEngineListener;
import com.obtalin.model.MediaStore;
import com.obtalin.model.PlaylistEntry;
import com.obtalin.util.TimeUtil;
import com.utils.LogUtils;

public class MediaController extends BaseController implements PlayerEngineListener {
	private static final String TAG = MediaController.class.getSimpleName();

	private static final int sDefaultTimeout = 3000;
	/**
	 * Message codes handled by mHandler: CHECK_HOLDER retries binding to the player, and
	 * SHOW_PROGRESS refreshes the progress display.
	 */
	private static final int CHECK_HOLDER = 1;
	private static final int SHOW_PROGRESS = 2;

	protected PlayerEngine mPlayerEngine;
	protected Context mContext;
	protected android.widget.MediaController.MediaPlayerControl mPlayer;
    private View mRoot;

	private View mPauseButton;
	private ProgressBar mProgress;
	private TextView mEndTime, mCurrentTime;
	private boolean mDragging;
	/**
	 * Starts true and is never cleared in this class, so show() skips its first branch and goes
	 * straight to updatePausePlay and the progress message.
	 */
	private boolean mShowing = true;
	private boolean mUseFastForward;
	private boolean mFromXml;
	private View.OnClickListener mNextListener, mPrevListener;
	private View mAnchor;

    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private ImageButton mFfwdButton;
    private ImageButton mRewButton;

    public MediaController(Context context, View anchor) {
    	mContext = context;

		PlayerEngine playerEngine = AppApplication.getContext().getMediaStore().getPlayerEngineInterface();
        AppApplication.getContext().getMediaStore().setPlayerEngineListener(this);
		mPlayerEngine = playerEngine;

        // This first setHolder runs while mSurfaceView is still null. The video surface is
        // attached only by the setHolder call at the end of initControllerView.
        setHolder();

    	setAnchorView(anchor);

        reset();
        show();
    }

    /**
     * Called from setHolder each time a player is found, so the control reference is refreshed on
     * every rebind.
     */
    public void setMediaPlayer(android.widget.MediaController.MediaPlayerControl player) {
        mPlayer = player;
        show();
        updatePausePlay();
    }

    public void attach() {
        LogUtils.d(TAG, "attach");
        setHolder();
    }

	public void setAnchorView(View view) {
        mAnchor = view;
        initControllerView(view);
    }

	public boolean isPauseNeedListener() {
		return true;
	}

    private void initControllerView(View v) {
        mContext.getResources();

        // When the controller is re-anchored, the old pause button is set back to its play state
        // before the reference is replaced.
        if (mPauseButton != null) {
        	buttonPause();
        }
        mPauseButton = v.findViewById(R.id.pause);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            if (isPauseNeedListener()) {
                mPauseButton.setOnClickListener(mPauseListener);
            }
        }
        
        if (mProgress != null) {
            mProgress.setProgress(0);
            mProgress.setSecondaryProgress(0);
        }
        mProgress = (ProgressBar) v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
				SeekBar seeker = (SeekBar)mProgress;
				seeker.setOnSeekBarChangeListener(mSeekListener);
			}
            // With a max of 1000, the bar measures progress in thousandths of the duration, not in
            // milliseconds.
            mProgress.setMax(1000);
        }

        // If the layout has no surface_view, this is null and setHolder skips attaching a surface.
        mSurfaceView = (SurfaceView) v.findViewById(R.id.surface_view);
        LogUtils.d(TAG, "mSurfaceView:" + mSurfaceView + ",r:" + v);
		mEndTime = (TextView) v.findViewById(R.id.time);
		mCurrentTime = (TextView) v.findViewById(R.id.time_current);

        installPrevNextListeners();
        setHolder();
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void show() {
		show(sDefaultTimeout);
	}

    /**
     * Ordering matters: the engine listener is cleared first so that stopping produces no
     * callbacks into this controller. The surface is detached, the engine is stopped and the
     * player is released. Removing both messages keeps the handler from rebinding or polling a
     * released player.
     */
    public void stop() {
        mPlayerEngine.setListener(null);
		AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        if (player != null) {
			if (mSurfaceView != null) {
	            player.setSurface(null);
			}
            AppApplication.getContext().getMediaStore().getPlayerEngineInterface().stop();
			player.release();
        }
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(CHECK_HOLDER);
    }

    /**
     * Performs the same detaching as stop but leaves the engine and player running, so playback
     * can go on without this view.
     */
    public void gc() {
        mPlayerEngine.setListener(null);
        AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        if (player != null && mSurfaceView != null) {
            player.setSurface(null);
        }
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.removeMessages(CHECK_HOLDER);
    }

	private void disableUnsupportedButtons() {
		try {
			if (mPauseButton != null && !mPlayer.canPause()) {
				mPauseButton.setEnabled(false);
			}
			if (mRewButton != null && !mPlayer.canSeekBackward()) {
				mRewButton.setEnabled(false);
			}
			if (mFfwdButton != null && !mPlayer.canSeekForward()) {
				mFfwdButton.setEnabled(false);
			}
		} catch (IncompatibleClassChangeError ex) {
			// We were given an old version of the interface, that doesn't have
			// the canPause/canSeekXYZ methods. This is OK, it just means we
			// assume the media can be paused and seeked, and so we don't disable
			// the buttons.
		} 
	}
    /**
     * The timeout argument is not read here. Every call ends by sending SHOW_PROGRESS, which
     * starts a refresh tick.
     */
    public void show(int timeout) {
        if (!mShowing && mAnchor != null) {
            setProgress();
            if (mPauseButton != null) {
                mPauseButton.requestFocus();
            }
			disableUnsupportedButtons();
            mShowing = true;
        }
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

	/**
	 * mIsPause changes only through onTrackPause. mIsPlaying is set by updatePausePlay,
	 * setProgress, onTrackStart and play, and is cleared only by reset.
	 */
	protected boolean mIsPause, mIsPlaying;
	public void reset() {
		buttonPause();
		if (mCurrentTime != null) {
			mCurrentTime.setText("00:00");
		}
		mProgress.setProgress(0);
		mProgress.setSecondaryProgress(0);
		mIsPause = mIsPlaying = false;
		mCurPos = mDuration = 0;
	}

	/**
	 * Puts the button in its "play" look: an ImageButton gets the play icon and a CheckBox is
	 * unchecked.
	 */
	private void buttonPause() {
        if (mPauseButton != null) {
        	if (mPauseButton instanceof ImageButton) {
				((ImageButton)mPauseButton).setImageResource(getPlayResId());
			}
        	else if (mPauseButton instanceof CheckBox) {
				((CheckBox)mPauseButton).setChecked(false);
			}
        }
	}
    public boolean isShowing() {
        return mShowing;
    }
	/**
	 * Hook for subclasses. It receives the position in milliseconds after each refresh that
	 * updates the labels.
	 */
	protected void updateUI(int position) {

	}
	protected int setProgress() {
		return setProgress(false);
	}

	/**
	 * Hook for subclasses, called when setProgress finds that the engine has started playing.
	 */
	protected void progressDismiss() {

	}

    protected int setProgress(boolean force) {
        // When nothing is bound, a drag is in progress, or playback is not marked as running, and
        // force is false: the method returns 0 if mIsPlaying is already true or there is no
        // engine. If the engine now reports playing, playback is marked as running and the method
        // continues. If the engine is buffering, the play icon is shown and the method continues.
        // Otherwise it returns 0.
        if (mPlayer == null || mDragging || !mIsPlaying) {
			if (!force) {
				if (mIsPlaying || mPlayerEngine == null) {
					return 0;
				} else if (mPlayerEngine.isPlaying()) {
					mIsPlaying = true;
					progressDismiss();
				} else if (mPlayerEngine.isBuffering()) {
					buttonPause();
				} else {
					return 0;
				}

			}
        }
        int position = 0;
        if (mProgress != null && mPlayer != null) {
        	position = mPlayer.getCurrentPosition();
        	int duration = mPlayer.getDuration();
            // 自定义属性，暂停时，忽略progress
            Object obj = mProgress.getTag();
            // A null tag or a tag that is not a Boolean counts as true. Only a Boolean false tag
            // zeroes the bar and leaves the labels as they are.
            if (obj == null || !(obj instanceof Boolean) || (Boolean)obj) {
	            if (mProgress != null) {
	                if (duration > 0) {
	                    // Example: position 30000 and duration 120000 give 1000*30000/120000 =
	                    // 250. Doing the product as a long keeps int overflow from starting once
	                    // the position passes 2147483 ms.
	                    long pos = 1000L * position / duration;
	                    mProgress.setProgress( (int) pos);
	                }
	                int percent = mPlayer.getBufferPercentage();
	                // Buffer percentage runs 0–100, so multiplying by 10 maps it onto the bar's
	                // 0–1000 range.
	                mProgress.setSecondaryProgress(percent * 10);
	            }
	
	            if (mEndTime != null) {
	                mEndTime.setText(TimeUtil.stringForTimeMs(duration));
	            }
	            if (mCurrentTime != null) {
	                mCurrentTime.setText(TimeUtil.stringForTimeMs(position));
	            }
	            
	            updateUI(position);
	        	// Both values are stored in whole seconds and truncated, so 61999 ms becomes 61.
	        	mCurPos = position / 1000;
	        	mDuration = duration / 1000;
            } else {
            	mProgress.setProgress(0);
            	mProgress.setSecondaryProgress(0);
            }
        }
        return position;
    }
    private int mCurPos, mDuration;
    /**
     * Despite its name, this returns the current position in seconds, not the length.
     */
    public int getPlayDuration() {
    	return mCurPos;
    }
    public int getDuration() {
    	return mDuration;
    }
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Only the first ACTION_DOWN of a press acts. Repeats and ACTION_UP are still reported as
        // handled for these keys, so nothing else receives them.
        final boolean uniqueDown = event.getRepeatCount() == 0
                && event.getAction() == KeyEvent.ACTION_DOWN;
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                        || keyCode == KeyEvent.KEYCODE_SPACE) {
            if (uniqueDown) {
                doPauseResume();
                show(sDefaultTimeout);
                if (mPauseButton != null)
                    mPauseButton.requestFocus();
            }
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (uniqueDown && !mPlayer.isPlaying()) {
                    mPlayer.start();
                    updatePausePlay();
                    show(sDefaultTimeout);
            }
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP || keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {

            if (uniqueDown && mPlayer.isPlaying()) {
                    mPlayer.pause();
                    updatePausePlay();
                    show(sDefaultTimeout);
            }
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA) {
            // don't show the controls for volume adjustment
            handled = false;
        } else {
            // Any other key just refreshes the display. It returns false so the key stays
            // available to other handlers.
            show(sDefaultTimeout);
            handled = false;
        }
        return handled;
    }

	/**
	 * Both resume and pause do nothing until setHolder has bound a player control.
	 */
	public void resume() {
		if (mPlayer != null) {
			mPlayer.start();
			updatePausePlay();
		}
	}

	public void pause() {
		if (mPlayer != null) {
			mPlayer.pause();
			updatePausePlay();
		}
	}
    /**
     * While playing, this removes any pending SHOW_PROGRESS before sending a new one, so only one
     * refresh chain runs. While not playing, it shows the play icon but leaves mIsPlaying
     * unchanged.
     */
    private void updatePausePlay() {
        if (mPauseButton != null && mPlayer != null) { 
			if (mPlayer.isPlaying()) {
				if (mPauseButton instanceof ImageButton) {
					((ImageButton)mPauseButton).setImageResource(getPauseResId());
				} else if (mPauseButton instanceof CheckBox) {
					((CheckBox)mPauseButton).setChecked(true);
				}
				mIsPlaying = true;
				mHandler.removeMessages(SHOW_PROGRESS);
				mHandler.sendEmptyMessage(SHOW_PROGRESS);
			} else {
				buttonPause();
			}
        }
    }

	protected int getPlayResId() {
		return R.drawable.play_btn_bg;
	}

	protected int getPauseResId() {
		return R.drawable.pause_btn_bg;
	}

    public void doPauseResume() {
        if (mPlayer == null) {
			return;
        }
		// Buffering takes priority: the button shows play and playback is left alone, even if the
		// user meant to pause.
		if (mPlayerEngine.isBuffering()) {
			buttonPause();
			return;
		} else if (mPlayerEngine.isPlaying()) {
            mPlayer.pause();
        } else {
			AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
			if (player != null) {
				// When ready, mPlayer resumes. When ended, playback restarts from 0. In any other
				// state, the engine is asked to play.
				if (player.getPlaybackState() == AdvancedPlayer.STATE_READY) {
					mPlayer.start();
				} else if (player.getPlaybackState() == AdvancedPlayer.STATE_ENDED) {
					// Seeking to 0 before setPlayWhenReady makes an ended track replay from its
					// start instead of staying at its end.
					player.seekTo(0L);
					player.setPlayWhenReady(true);
				} else {
					mPlayerEngine.play();
				}
			} else {
				mPlayerEngine.play();
			}
        }
        updatePausePlay();
    }

	private View.OnClickListener mPauseListener = new View.OnClickListener() {
		public void onClick(View v) {
			doPauseResume();
			show(sDefaultTimeout);
		}
	};
	/**
	 * A button whose listener is null is disabled, so it shows as inactive instead of swallowing
	 * taps.
	 */
	private void installPrevNextListeners() {
		if (mNextButton != null) {
			mNextButton.setOnClickListener(mNextListener);
			mNextButton.setEnabled(mNextListener != null);
		}
		if (mPrevButton != null) {
			mPrevButton.setOnClickListener(mPrevListener);
			mPrevButton.setEnabled(mPrevListener != null);
		}
	}
	public boolean isPaused() {
		return mIsPause;
	}
	/**
	 * mIsPlaying is set even when there is no engine, which lets setProgress treat playback as
	 * running.
	 */
	public void play() {
		if (mPlayerEngine != null) {
			mPlayerEngine.play();
		}
		mIsPlaying = true;
	}
	public void setPrevNextListeners(View.OnClickListener next, View.OnClickListener prev) {
		mNextListener = next;
		mPrevListener = prev;
		mListenersSet = true;
		// The buttons are installed and made visible only when mRoot is set. mFromXml keeps the
		// visibility that the layout defined.
		if (mRoot != null) {
			installPrevNextListeners();
			if (mNextButton != null && !mFromXml) {
				mNextButton.setVisibility(View.VISIBLE);
			}
			if (mPrevButton != null && !mFromXml) {
				mPrevButton.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean mListenersSet;

	private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStartTrackingTouch(SeekBar bar) {
			// A one-hour value stands for "keep showing" while the user drags. mDragging and
			// removing the pending tick stop the refresh loop from moving the thumb under the
			// finger.
			show(3600000);
			mDragging = true;
			mHandler.removeMessages(SHOW_PROGRESS);
		}

		public void onProgressChanged(SeekBar bar, int progress,
				boolean fromuser) {
			if (!fromuser || mPlayer == null) {
				return;
			}
			long duration = mPlayer.getDuration();
			// Example: duration 200000 and progress 250 give 200000*250/1000 = 50000 ms. The long
			// math keeps the product from overflowing.
			long newposition = (duration * progress) / 1000L;
			mPlayer.seekTo((int) newposition);
			if (mCurrentTime != null) {
				mCurrentTime.setText(TimeUtil
						.stringForTimeMs((int) newposition));
			}
		}

		// When the drag ends, the position is refreshed, the button is brought back in line, and
		// the tick loop is restarted.
		public void onStopTrackingTouch(SeekBar bar) {
			mDragging = false;
			setProgress();
			updatePausePlay();
			show(sDefaultTimeout);

			mHandler.sendEmptyMessage(SHOW_PROGRESS);
		}
	};

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that builds the
	 * controller, so construction must happen on a thread with a Looper, such as the main thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_HOLDER:
                    setHolder();
                    break;
			case SHOW_PROGRESS:
				int pos = setProgress();
				if (!mDragging && mPlayer != null && mPlayer.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// The delay lines up the next tick with the next whole second: pos 12340 gives
					// 1000 - 340 = 660 ms. The chain stops while dragging, when no player is
					// bound, or when playback pauses. updatePausePlay, show, onTrackStart and
					// onStopTrackingTouch restart it.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	};

	/**
	 * Rewind moves back 5 s from the current position and fast-forward moves ahead 15 s. Both
	 * refresh the bar at once, without waiting for the next tick.
	 */
	private View.OnClickListener mRewListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = mPlayer.getCurrentPosition();
			pos -= 5000; // milliseconds
			mPlayer.seekTo(pos);
			setProgress();

			show(sDefaultTimeout);
		}
	};
	private View.OnClickListener mFfwdListener = new View.OnClickListener() {
		public void onClick(View v) {
			int pos = mPlayer.getCurrentPosition();
			pos += 15000; // milliseconds
			mPlayer.seekTo(pos);
			setProgress();

			show(sDefaultTimeout);
		}
	};

    private SurfaceView mSurfaceView;

	/**
	 * Acts only when the player will play once ready. It marks playback as running, shows the
	 * pause state and restarts the tick loop. It returns true in every case.
	 */
	@Override
	public boolean onTrackStart() {
        AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
        if (player != null && player.getPlayWhenReady()) {
            mIsPlaying = true;
            mIsPause = false;
            if (mPauseButton instanceof ImageButton) {
                ((ImageButton)mPauseButton).setImageResource(getPauseResId());
            } else if (mPauseButton instanceof CheckBox) {
                ((CheckBox)mPauseButton).setChecked(true);
            }
            mHandler.removeMessages(SHOW_PROGRESS);
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
        return true;
	}

	@Override
	public void onTrackBuffering() {

	}

	@Override
	public void onTrackStop() {
		reset();
	}

	/**
	 * Records the flag only. The button look is left to updatePausePlay and the tick loop.
	 */
	@Override
	public void onTrackPause(boolean pause) {
		mIsPause = pause;
	}

	/**
	 * Stops the refresh loop, so the bar keeps its last values until a reset.
	 */
	@Override
	public void onTrackStreamError() {
		mHandler.removeMessages(SHOW_PROGRESS);
	}

	@Override
	public void onTrackChanged(PlaylistEntry playlistEntry) {
		reset();
		setHolder();
    }
    
    /**
     * Rebinds on every call and takes back the store's listener slot if another listener holds it.
     * With no player yet, it replaces any pending CHECK_HOLDER with one due in 1000 ms, so there
     * is never more than one retry queued.
     */
    public void setHolder() {
        AdvancedPlayer player = AppApplication.getContext().getMediaStore().getCurrentPlayer();
		if (player != null) {
			setMediaPlayer(player.getPlayerControl());
			MediaStore store = AppApplication.getContext().getMediaStore();
			if (store.fetchPlayerEngineListener() != this) {
				store.setPlayerEngineListener(this);
			}
			if (mSurfaceView != null) {
    	        player.setSurface(mSurfaceView.getHolder().getSurface());
			}
		} else {
			mHandler.removeMessages(CHECK_HOLDER);
        	mHandler.sendEmptyMessageDelayed(CHECK_HOLDER, 1000);
        }
    }

    @Override
    public void onTrackPrepare() {
    	reset();
    	setHolder();
    }
}
