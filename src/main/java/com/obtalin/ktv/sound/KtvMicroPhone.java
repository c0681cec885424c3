/*
 * Runs one singing session. A MusicPlayer decodes the accompaniment and an AudioRecorder captures
 * the voice, and their output callbacks write raw bytes into two PipedStreamer pipes. A
 * KtvSoundHandler reads those pipes, mixes them and sends the result on. The session ends when
 * both sides report: music completion stops the recorder, record stop stops the player, and each
 * sets its own off flag. checkOffState fires the stored powerOff listener once, and only when both
 * flags are true, then drops it.
 */
package com.obtalin.ktv.sound;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.audio.AudioRecorder;
import com.obtalin.audio.MusicPlayer;
import com.obtalin.template.OnCompletionListener;
import com.utils.LogUtils;

  public class KtvMicroPhone implements AudioRecorder.OnVoiceOutputListener,MusicPlayer.OnMusicOutputListener,OnCompletionListener<Integer>,AudioRecorder.OnRecordStopListener{
    private static final String TAG = KtvMicroPhone.class.getSimpleName();
    private Karaoke mKaraoke;
    private PipedStreamer mVoicePipedStreamer;
    private PipedStreamer mMusicPipedStreamer;
    private KtvSoundHandler mKtvSoundHandler;
    private AudioRecorder mAudioRecorder;
    private MusicPlayer mMusicPlayer;
    private OnCompletionListener<Integer> mOnPowerOffListener;
    
    //true表示已经关闭,
    private boolean isMusicOff=true,isVoiceOff=true;
    
    public static final int BUFSIZE = 2048;
    
    public KtvMicroPhone(Karaoke pKaraoke) {
      this.mKaraoke = pKaraoke;
    }
    
    public void powerOn(String musicFilePath,String originaPath) {
      LogUtils.e(TAG, "powerOn,musicFilePath:%s,originaPath:%s",musicFilePath,originaPath);
      
      mMusicPlayer = new MusicPlayer();
      mMusicPlayer.init(musicFilePath, originaPath,null);
      mMusicPlayer.setOnMusicOutputListener(this);
      mMusicPlayer.setPlayCompletionListener(this);
      
      
      mAudioRecorder=new AudioRecorder();
      mAudioRecorder.init(null);
      mAudioRecorder.setOnVoiceOutputListener(this);
      mAudioRecorder.setMusicPlayer(mMusicPlayer);
      mAudioRecorder.setOnRecordStopListener(this);
      
      // Pipes left from an earlier session are stopped before new ones replace them.
      if(mVoicePipedStreamer!=null){
        mVoicePipedStreamer.stop();
      }
      if(mMusicPipedStreamer!=null){
        mMusicPipedStreamer.stop();
      }
      
      mVoicePipedStreamer = new PipedStreamer(BUFSIZE);
      // The music pipe is twice the size because the handler reads 4096-byte stereo music chunks
      // against 2048-byte mono voice chunks, which is 1024 frames each.
      mMusicPipedStreamer = new PipedStreamer(2 * BUFSIZE);
      
      mKtvSoundHandler = new KtvSoundHandler(mKaraoke,mVoicePipedStreamer,mMusicPipedStreamer);
      
      // The pipes and the handler start before the player and recorder, so the first output
      // callback already has a running reader.
      mMusicPipedStreamer.start();
      mVoicePipedStreamer.start();
      mKtvSoundHandler.start();

      mMusicPlayer.start();
      mAudioRecorder.start();
      
      isMusicOff=false;
      isVoiceOff=false;
    }

    @Override
    public void onCompletion(Integer data) {
      LogUtils.e(TAG, "Music onCompletion");
      //这里停止发送音频数据，而mKtvSoundHandler会等最后一批音频播放完成，才会关闭ktv接口，所以现在不能关闭ktv接口
      mMusicPipedStreamer.stop();
      // Music is finished, so recording stops too. isVoiceOff stays false until onRecordStop
      // arrives.
      if(mAudioRecorder!=null){
        mAudioRecorder.stop(false);
      }
      isMusicOff=true;
      checkOffState();
    }

    @Override
    public void onRecordStop(AudioRecorder target) {
      LogUtils.e(TAG, "Record onRecordStop");
      mVoicePipedStreamer.stop();
      if(mMusicPlayer!=null){
        mMusicPlayer.stop();
      }
      isVoiceOff=true;
      checkOffState();
    }
    
    private void checkOffState(){
      LogUtils.e(TAG, "checkOffState,isMusicOff:" + isMusicOff + ",isVoiceOff" + isVoiceOff);
      if(isMusicOff && isVoiceOff){
        if(mOnPowerOffListener!=null){
          mOnPowerOffListener.onCompletion(0);
          mOnPowerOffListener=null;
        }
      }
    }
    
    
    public void powerOff(OnCompletionListener<Integer> onCompletionListener) {
      LogUtils.e(TAG, "powerOff");
      // The listener is stored before anything stops, so a completion callback that arrives during
      // or after the stops can fire it.
      mOnPowerOffListener=onCompletionListener;
      if(mAudioRecorder!=null){
        mAudioRecorder.stop(false);
        // Both fields are cleared so that the completion callbacks, which check for null, do not
        // stop them a second time.
        mAudioRecorder=null;
      }
      if(mMusicPlayer!=null){
        mMusicPlayer.stop();
        mMusicPlayer=null;
      }
      
      // Both flags start true, so a powerOff before any powerOn fires the listener here at once.
      checkOffState();
    }
    
    /**
     * 是否输出到ktv进行录制
     */
    public void setKaraokeOutput(boolean isKaraokeOutput){
      // Before powerOn there is no handler, so the call is ignored.
      if(mKtvSoundHandler!=null){
        mKtvSoundHandler.setKaraokeOutput(isKaraokeOutput);
      }
    }


    @Override
    public void onViceOutput(byte[] voice, int size) {
      LogUtils.e(TAG, "onViceOutput:%d",size);
      writeToStream(mVoicePipedStreamer, voice, size);
    }


    @Override
    public void onMusicOutput(byte[] music, int size) {
      LogUtils.e(TAG, "onMusicOutput:%d",size);
      writeToStream(mMusicPipedStreamer, music, size);
    }
    
    private void writeToStream(PipedStreamer out, byte[] data, int size) {
      // Writes to a null pipe (before powerOn) and empty chunks are dropped. Write errors are
      // printed and swallowed, so the producer callback keeps running.
      if (out == null || size <= 0) {
        return;
      }
      try {
        out.write(data, size);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
  }
