/*
 * Controls a karaoke session with two parts: a background KtvSoundPlayer that runs between powerOn
 * and powerOff, and a KtvMicroPhone pipeline that takes over while someone sings. startSing posts
 * a 3-second delayed task that mutes the player and powers on the microphone. powerOff, stopSing
 * and gc all clear that pending task first, so a start cannot fire after a stop. switchTest moves
 * both parts between Karaoke output and local playback.
 */
package com.obtalin.ktv.sound;

import android.os.Handler;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.template.OnCompletionListener;

  public class KtvMachine {
    private static final String TAG = KtvMachine.class.getSimpleName();
    private Karaoke mKaraoke;
    private KtvMicroPhone mKtvMicroPhone;
    private KtvSoundPlayer mKtvSoundPlayer;
    private Handler mHandler;
    
    private boolean isTestMode;
    
    public KtvMachine(Karaoke pKaraoke) {
      // The no-argument Handler binds to the Looper of the constructing thread, so the delayed
      // start in startSing runs on that thread.
      this.mHandler = new Handler();
      this.isTestMode = false;

      this.mKaraoke = pKaraoke;
      this.mKtvMicroPhone = new KtvMicroPhone(mKaraoke);
      this.mKtvSoundPlayer = new KtvSoundPlayer(mKaraoke);
    }
    
    public void powerOn(){
      this.mKtvSoundPlayer.start();
    }
    
    public void powerOff(){
      this.mHandler.removeCallbacksAndMessages(null);
      this.mKtvSoundPlayer.stop();
      // With a null listener, nobody is told when both microphone streams have stopped.
      this.mKtvMicroPhone.powerOff(null);
    }
    
    public void startSing(final String musicPath,final String orginPath) {
      //延迟3秒，再进行播放
      mHandler.postDelayed(new Runnable() {
        
        @Override
        public void run() {
          mKtvSoundPlayer.setMute(true);
          mKtvMicroPhone.powerOn(musicPath,orginPath);
        }
      }, 3000);
    }
    
    public void stopSing(OnCompletionListener<Integer> onCompletionListener){
      // A start still waiting its 3 s is dropped too.
      this.mHandler.removeCallbacksAndMessages(null);
      this.mKtvSoundPlayer.setMute(false);
      this.mKtvMicroPhone.powerOff(onCompletionListener);
    }
    
    public void switchTest(boolean pIsTest){
      this.isTestMode = pIsTest;
      // Test mode mutes the player and routes the processed mix to the local AudioTrack instead of
      // the Karaoke object. setKaraokeOutput does nothing before the microphone is powered on, so
      // only a running pipeline sees the change.
      if(isTestMode){
        this.mKtvSoundPlayer.setMute(true);
        this.mKtvMicroPhone.setKaraokeOutput(false);
      }else{
        this.mKtvSoundPlayer.setMute(false);
        this.mKtvMicroPhone.setKaraokeOutput(true);
      }
    }
    
    public void gc(){
      // A start still waiting its 3 s is dropped, and the microphone goes off.
      this.mHandler.removeCallbacksAndMessages(null);
      this.mKtvMicroPhone.powerOff(null);
      // The null check lets gc run again without touching a player that is already gone.
      if(mKtvSoundPlayer!=null){
        mKtvSoundPlayer.stop();
        mKtvSoundPlayer=null;
      }
    }
    
  }
