/*
 * Uses two threads to turn the voice and accompaniment pipes into 16-bit PCM for the Karaoke
 * object or a local AudioTrack. The processing thread (run) reads 2048-byte mono voice chunks and
 * up to 4096-byte stereo music chunks at 44100 Hz. It applies volume, reverb, pitch shift and
 * channel conversion, mixes the two, resamples to the encoder rate and queues the bytes.
 * SendSoundThread repacks the queued bytes into fixed pcmlength frames and sends them. The voice
 * stream drives the loop: when it ends, run queues an end marker, and the sender flushes a
 * zero-padded last frame and frees the pipes in onFinalStop.
 */
package com.obtalin.ktv.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.braderix.ktvlibrary.Karaoke;
import com.obtalin.Configure;
import com.obtalin.audio.AudioTaskPool;
import com.obtalin.audio.AudioToolbox;
import com.obtalin.audio.Limiter;
import com.obtalin.audio.PitchShifter;
import com.obtalin.audio.Resampler;
import com.obtalin.audio.Reverber;
import com.obtalin.manager.ArrayPool;
import com.utils.LogUtils;

import java.util.concurrent.LinkedBlockingQueue;

  public class KtvSoundHandler implements Runnable{
    private static final String TAG = KtvSoundHandler.class.getSimpleName();
    private Karaoke mKaraoke;
    private LinkedBlockingQueue<AudioTaskPool.AudioTask> mOutputQueue;
    /**
     * Target output format; it decides channel conversion, resampling and the sender's frame size.
     */
    private Karaoke.EncodeInfo mKaraokeEncodeInfo;
    private PipedStreamer mVoicePipedStreamer;
    private PipedStreamer mMusicPipedStreamer;
    private boolean isRunning;
    public static final int BUFSIZE = 2048;
    /**
     * The voice shift in milliseconds and in bytes of 44100 Hz mono 16-bit audio. run reads the
     * byte value once at start: a positive value delays the voice and a negative one drops its
     * start.
     */
    private int mVoiceMoveOffsetMS = 0;
    private long mVoiceMoveOffsetByte = 0;
    
    
    /**
     * The sender reads this on every frame: true sends to the Karaoke object, false plays through
     * the AudioTrack.
     */
    private boolean isKaraokeOutput=true;
    
    private SendSoundThread mSendSoundThread;
    
    
    
    public KtvSoundHandler(Karaoke pKaraoke,PipedStreamer voicePipedStreamer,PipedStreamer musicPipedStreamer) {
      this.mKaraoke=pKaraoke;
      
      this.mKaraokeEncodeInfo = mKaraoke.GetEncodeInfo();
      
      //没有取到编码信息时使用默认值
      if (mKaraokeEncodeInfo == null) {
        mKaraokeEncodeInfo = new Karaoke.EncodeInfo();
        mKaraokeEncodeInfo.channel = 1;
        mKaraokeEncodeInfo.pcmlength = KtvSoundHandler.BUFSIZE;
        // With this 24000 Hz default, the resampler always runs, since processing happens at 44100
        // Hz.
        mKaraokeEncodeInfo.rate = 24000;
      }
      
      this.mVoicePipedStreamer=voicePipedStreamer;
      this.mMusicPipedStreamer=musicPipedStreamer;
      this.isRunning=false;
      // With a capacity of 8, put blocks once eight tasks are waiting, so processing can run at
      // most eight chunks ahead of the sender.
      this.mOutputQueue=new LinkedBlockingQueue<AudioTaskPool.AudioTask>(8);
    }
    
    public void start(){
      // Starts the processing thread and the sender together. The guard only blocks a second start
      // while run is still going.
      if(!isRunning){
        isRunning=true;
        new Thread(this).start();
        
        mSendSoundThread=new SendSoundThread();
        mSendSoundThread.start();
      }
    }
    
    public void setVoiceMoveOffsetMS(int offset_ms) {
      mVoiceMoveOffsetMS = offset_ms;
      // Example: 100 ms gives 100 * 44100 * 2 / 1000 = 8820 bytes. The value only takes effect if
      // it is set before start, because run copies it once.
      mVoiceMoveOffsetByte = (int)(mVoiceMoveOffsetMS * 44100l * 2l * 1l / 1000l);
      LogUtils.d(TAG, "mVoiceMoveOffsetMS=" + mVoiceMoveOffsetMS + 
          ", mVoiceMoveOffsetByte=" +mVoiceMoveOffsetByte);
    }
    
    private int readStream(PipedStreamer in, byte[] data, int size) {
      LogUtils.e(TAG, "readStream:%d",size);
      // Returns the pipe's byte count, or -1 when there is no pipe or the read throws. run treats
      // zero or less as the end of the stream.
      if (in != null) {
        try {
          return in.read(data, size);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      return -1;
    }
    
    private void onFinalStop() {
      // Called by the sender after its last frame. By then run has queued its end marker and left
      // its loop, so nothing reads the pipes any more.
      mOutputQueue.clear();
      mOutputQueue = null;
      mKaraoke=null;
      if (mVoicePipedStreamer != null) {
        mVoicePipedStreamer.gc();
        mVoicePipedStreamer = null;
      }
      if (mMusicPipedStreamer != null) {
        mMusicPipedStreamer.gc();
        mMusicPipedStreamer = null;
      }
      mKaraokeEncodeInfo = null;
    }
    

    @Override
    public void run() {
      int voiceDataSize;
      int voiceDataSizeF;
      float[] voiceDataF;
      byte[] voiceData;
      int musicDataSize;
      int musicDataSizeF;
      float[] musicDataF;
      byte[] musicData;
      
      // Settings are read once per handler, so a change made during a session is not seen until a
      // new handler runs.
      float voiceVolume = Configure.ins().getRecordVoiceVolume();
      float musicVolume = Configure.ins().getRecordMusicVolume();
      int toneValue = Configure.ins().getRecordMusicTone();
      int reverType = Configure.ins().getRecordReverType();

      // Effects run at 44100 Hz: reverb on the mono voice, and pitch shift and the limiter in
      // stereo. The resampler converts to the encoder rate and channel count at the end.
      Reverber reverber = new Reverber(44100, 1);
      reverber.setPresetOptions2(reverType);
      
      PitchShifter pitchShifter = new PitchShifter(44100, 2, toneValue);
      Limiter limiter = new Limiter(44100, 2);
      Resampler resampler = new Resampler(44100, 
          mKaraokeEncodeInfo.rate, 
          mKaraokeEncodeInfo.channel);

      voiceData = ArrayPool.inst().create(BUFSIZE);
      musicData = ArrayPool.inst().create(2 * BUFSIZE);
      
      // The byte offset still to apply. Once it reaches zero it stays there, so only the first
      // chunks are shifted.
      int lastMoveByte = (int) mVoiceMoveOffsetByte;
      
      byte[] copy_buf1,copy_buf2;
      LogUtils.e(TAG, "SoundHandlerThread running 0");
      while (isRunning) {
        voiceDataSize = 0;
        if (lastMoveByte != 0) {
          if (lastMoveByte < 0) {// 负偏移：先丢弃对应字节数的人声数据
            // Example with -3000: two reads of 2048 take it to -952, then 1096. The last 1096
            // bytes of the second chunk move to the front, and 952 fresh bytes fill the rest, so
            // 3000 bytes are dropped in all.
            while (lastMoveByte < 0) {
              voiceDataSize = readStream(mVoicePipedStreamer, voiceData, voiceData.length);
              if (voiceDataSize <= 0) {
                break;
              }
              lastMoveByte+=voiceDataSize;
              if(lastMoveByte>0){
                //将voiceData末尾多出的数据放到copy_buf1的前部，再用新读取的copy_buf2数据补满copy_buf1的后部
                int is_postfix_less_byte_size = lastMoveByte;
                copy_buf1 =  ArrayPool.inst().create(voiceData.length);
                System.arraycopy(voiceData, voiceDataSize-is_postfix_less_byte_size, copy_buf1, 0, is_postfix_less_byte_size);

                //然后将新data数据复制到copy_buf1
                int available1 = voiceData.length - is_postfix_less_byte_size;// 代表还需要读取的数据大小
                copy_buf2 = ArrayPool.inst().create(available1);
                readStream(mVoicePipedStreamer, copy_buf2, copy_buf2.length);
                System.arraycopy(copy_buf2, 0, copy_buf1, is_postfix_less_byte_size,copy_buf2.length);
                ArrayPool.inst().release(copy_buf2);
                ArrayPool.inst().release(voiceData);
                
                voiceData = copy_buf1;
                lastMoveByte=0;
              }
            }
          } else if (lastMoveByte > 0) {
            // Positive offset: each pass emits a full chunk of whatever voiceData already holds,
            // without reading the pipe. Example with 3000: the first pass emits 2048 unread bytes
            // and leaves 952. The next pass goes to -1096 and reads 1096 bytes into the tail,
            // while the first 952 bytes stay unread.
            voiceDataSize = voiceData.length;
            lastMoveByte -= voiceDataSize;
            if (lastMoveByte < 0) {
              int is_prefix_byte_size = 0 - lastMoveByte;
              copy_buf1 = ArrayPool.inst().create(is_prefix_byte_size);
              readStream(mVoicePipedStreamer, copy_buf1, copy_buf1.length);
              System.arraycopy(copy_buf1, 0, voiceData, voiceDataSize - is_prefix_byte_size,
                  copy_buf1.length);
              lastMoveByte=0;
              ArrayPool.inst().release(copy_buf1);
            }
          }
        } else{
          voiceDataSize = readStream(mVoicePipedStreamer, voiceData, voiceData.length);
        }
        
        // The voice pipe sets the pace: an empty voice read ends processing even if music remains.
        if (voiceDataSize <= 0) {
          LogUtils.e(TAG, "SoundHandlerThread running 2");
          isRunning = false;
          break;
        }
        
        // Two bytes per 16-bit sample.
        voiceDataSizeF = voiceDataSize / 2;
        voiceDataF = ArrayPool.inst().create3(voiceDataSizeF);
        AudioToolbox.bytesToFloats(voiceData, voiceDataF, voiceDataSizeF);


        if (voiceVolume != 1.0f) {
          AudioToolbox.adjustVolume(voiceVolume, voiceDataF, voiceDataF, voiceDataSizeF);
        }

        // 混响
        if (reverType >= 0) {
          // Only runs for a reverb type of zero or more. The reverber was built for one channel,
          // so it runs before the voice is widened to stereo.
          reverber.process(voiceDataF, voiceDataF, voiceDataSizeF);
        }

        if (mKaraokeEncodeInfo.channel == 2) {// 扩展为双声道
          // Example: 1024 mono samples become 2048 interleaved floats, matching a 4096-byte stereo
          // music chunk.
          int tmpSizeF = voiceDataSizeF * 2;
          float[] temp = ArrayPool.inst().create3(tmpSizeF);
          AudioToolbox.monoToStereo(voiceDataF, temp, voiceDataSizeF);
          ArrayPool.inst().release(voiceDataF);
          voiceDataF = temp;
          voiceDataSizeF = tmpSizeF;
        }


        LogUtils.e(TAG, "SoundHandlerThread running 1");
        

        /* 读取伴奏数据 */
        musicDataF = null;
        musicDataSizeF = 0;
        musicDataSize = readStream(mMusicPipedStreamer, musicData, musicData.length);
        if (musicDataSize > 0) {
          musicDataSizeF = musicDataSize / 2;
          musicDataF = AudioToolbox.bytes2floats(musicData);

          // 转调
          if (toneValue != 0) {
            pitchShifter.offer(musicDataF, musicDataSizeF);
            // available() is doubled so it can be compared with musicDataSizeF. The loop keeps
            // feeding chunks until the shifter can return a full chunk or the music pipe ends.
            int available = pitchShifter.available() * 2;

            while (available < musicDataSizeF) {
              musicDataSize = readStream(mMusicPipedStreamer, musicData, musicData.length);
              if (musicDataSize <= 0) {
                available = pitchShifter.available() * 2;
                break;
              }

              musicDataSizeF = musicDataSize / 2;
              musicDataF = AudioToolbox.bytes2floats(musicData);
              pitchShifter.offer(musicDataF, musicDataSizeF);

              available = pitchShifter.available() * 2;
            }
            if (available > 0) {
              // At most one chunk's worth is taken; any excess stays in the shifter for the next
              // pass.
              pitchShifter.receive(musicDataF,
                  musicDataSizeF < available ? musicDataSizeF : available);
              if (available < musicDataSizeF) {
                LogUtils.e(TAG, "pitchShifter.receive available != musicDataSizeF");
              }
            }
          }
        }
        LogUtils.e(TAG, "SoundHandlerThread running 3");

        if (musicDataSizeF > 0 && musicVolume != 1.0f) {
          AudioToolbox.adjustVolume(musicVolume, musicDataF, musicDataF, musicDataSizeF);
        }

        if (musicDataSizeF > 0 && mKaraokeEncodeInfo.channel != 2) {
          // 将伴奏缩为单声道
          int tmpSizeF = musicDataSizeF / 2;
          // Example: 2048 stereo floats become 1024 mono floats, to match the mono voice.
          float[] temp = ArrayPool.inst().create3(tmpSizeF);
          AudioToolbox.stereoToMono(musicDataF, temp, tmpSizeF);
          ArrayPool.inst().release(musicDataF);
          musicDataF = temp;
          musicDataSizeF = tmpSizeF;
        }

        LogUtils.e(TAG, "SoundHandlerThread running 4");

        if (musicDataSizeF > 0) {
          // The mix starts as a copy of the voice. If the music is shorter, the rest of the buffer
          // keeps the voice alone.
          float[] mixData = ArrayPool.inst().create3(voiceDataSizeF);
          System.arraycopy(voiceDataF, 0, mixData, 0, voiceDataSizeF);
          // 将人声和伴奏混合
          AudioToolbox.mixAudio(voiceDataF, musicDataF, mixData,
              Math.min(voiceDataSizeF, musicDataSizeF));
          // Resampling is skipped only when the encoder already runs at 44100 Hz. resimpleData can
          // return null while the resampler holds data back, and then nothing is queued this pass.
          if (44100 != mKaraokeEncodeInfo.rate) {
            mixData = resimpleData(resampler, mixData);
          }
          if (mixData != null) {
            // The limiter was built for two channels, so it is only applied to stereo output.
            byte[] mixData2 = AudioToolbox.floats2bytes(mixData, 
                (mKaraokeEncodeInfo.channel == 1) ? null : limiter);
            putToSendQueue(mixData2, mixData2.length);
            ArrayPool.inst().release(mixData2);
          }
          ArrayPool.inst().release(musicDataF);
          ArrayPool.inst().release(mixData);
          ArrayPool.inst().release(voiceDataF);
        } else if (voiceDataSizeF > 0) {
          if (44100 != mKaraokeEncodeInfo.rate) {
            voiceDataF = resimpleData(resampler, voiceDataF);
          }
          if (voiceDataF != null) {
            byte[] data = AudioToolbox.floats2bytes(voiceDataF, 
                (mKaraokeEncodeInfo.channel == 1) ? null
                    : limiter);
            putToSendQueue(data, data.length);
            ArrayPool.inst().release(data);
            ArrayPool.inst().release(voiceDataF);
          }
        } else {
          // Reached only when the voice read gave a single byte and no music was available,
          // leaving no whole sample.
          LogUtils.e(TAG, "SoundHandlerThread running 5");
          isRunning = false;
          break;
        }
      }
      LogUtils.e(TAG, "SoundHandlerThread running 6");
      
      resampler.close();
      
      // Length -1 is the end marker; the sender stops on a size of zero or less. FIFO order places
      // it after every chunk queued before it.
      putToSendQueue(null, -1);
      
      isRunning = false;
    }

    private float[] resimpleData(Resampler resampler, float[] data) {
      // All input is offered and all available output is taken, so the result can differ in length
      // from the input, or be null when nothing is ready. The input array goes back to the pool in
      // every case, so callers must use only the returned one.
      resampler.offer(data, data.length);
      int available = resampler.available();
      float[] retResampl = null;
      if (available > 0) {
        retResampl = ArrayPool.inst().create3(available);
        resampler.receive(retResampl, available);
      }
      ArrayPool.inst().release(data);
      return retResampl;
    }
    
    private void putToSendQueue(byte[] data, int length) {
      LogUtils.e(TAG, "putToSendQueue:%d",length);
      // Each chunk gets a new task. The sender returns its data array to the pool after copying
      // it.
      AudioTaskPool.AudioTask task=new AudioTaskPool.AudioTask();
      task.setData(data, length);
      try {
        mOutputQueue.put(task);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    
    public void setKaraokeOutput(boolean isKaraokeOutput){
      this.isKaraokeOutput=isKaraokeOutput;
    }
    
    
    private class SendSoundThread  implements Runnable{
      
      /**
       * This isRunning is separate from the outer field of the same name, which controls run.
       */
      private Thread mThread;
      private boolean isRunning;
      public SendSoundThread(){
        isRunning=false;
      }
      
      public void stop() {
        this.isRunning=false;
      }
      
      public void start() {
        mThread = new Thread(this);
        mThread.start();
      }
      
      @Override
      public void run() {
        isRunning=true;
        // Frame size, rate and channel count all come from the encode info fixed in the
        // constructor.
        Karaoke.EncodeInfo encodeInfo = mKaraokeEncodeInfo;
        LogUtils.e(TAG, "EncodeInfo1:"+encodeInfo.toString());
        byte[] pcm_data = new byte[encodeInfo.pcmlength];
        int idx = 0;

        int channelConfig = (encodeInfo.channel == 2) ? AudioFormat.CHANNEL_OUT_STEREO
            : AudioFormat.CHANNEL_OUT_MONO;
        int bufferSize = AudioTrack.getMinBufferSize(encodeInfo.rate,
            channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize returns a negative error code for an unsupported format, and 10240
        // bytes is used instead. The track is created with four times the chosen size.
        if (bufferSize < 0) {// 初始化失败
          bufferSize = 10240;
        }
        AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, encodeInfo.rate,
            channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4,
            AudioTrack.MODE_STREAM);
        // The AudioTrack is created and started even on the Karaoke path, where nothing is written
        // to it.
        audioTrack.play();

        long lastTimeNano = System.nanoTime();
        while (isRunning) {
          try {
            int pcm_dataSize = 0;
            byte[] pPCMData;
            // take blocks until the processing thread queues a task, including the end marker.
            AudioTaskPool.AudioTask pAudioTask = mOutputQueue.take();
            
            if (pAudioTask == null) {
              // 10秒钟没有取到声音
              LogUtils.e(TAG, "SendSoundThread no sounds after 10 seconds");
              break;
            }

            pcm_dataSize = pAudioTask.getDataSize();
            if (pcm_dataSize <= 0) {
              LogUtils.e(TAG, "SendSoundThread end");
              break;
            }
            pPCMData = pAudioTask.getData();

            int rindex = 0;
            // Incoming tasks vary in size and are cut into frames of exactly pcm_data.length
            // bytes, with idx carrying the fill level across tasks. Example with 2048-byte frames:
            // idx 1500 and a 1200-byte task copy 548 bytes and send the frame, then keep 652 bytes
            // with idx at 652. A frame filled exactly is sent when the next task or the end
            // arrives.
            while (pcm_dataSize > pcm_data.length - idx) {
              int leftBuf = pcm_data.length - idx;
              System.arraycopy(pPCMData, rindex, pcm_data, idx, leftBuf);
              rindex += leftBuf;
              pcm_dataSize -= leftBuf;
              idx += leftBuf;

              // isKaraokeOutput is read per frame, so a switchTest takes effect from the next
              // frame.
              if(!isKaraokeOutput){
                audioTrack.write(pcm_data, 0, pcm_data.length);
              }else{
                //计算延迟时间
                LogUtils.e(TAG, "SendPCMData before");
                // The frame is sent first and the pacing sleep follows, so consecutive sends are
                // kept at least one frame period apart.
                mKaraoke.SendPCMData(pcm_data);
                LogUtils.e(TAG, "SendPCMData length:%d,pcm_data:%s",pcm_data.length,KtvSoundHandler.this.byteArrayToString(pcm_data));
                long curTime = System.nanoTime();
                long diff = curTime - lastTimeNano;
                // 42667000 ns is 42.667 ms, the length of a 2048-byte mono 16-bit chunk at 24000
                // Hz (1024 samples). If more time has passed since the last send, the clock is
                // only reset; otherwise the thread sleeps for the rest of that time.
                if (diff > 42667000l) {
                  lastTimeNano = curTime;
                } else {
                  try {
                    long remain = 42667000l - diff;
                    long mills = remain / 1000000;
                    int nanos = (int) (remain % 1000000);
                    Thread.sleep(mills, nanos);
                  } catch (Exception e) {
                    e.printStackTrace();
                  }
                  lastTimeNano = System.nanoTime();
                }
              }
              // The frame has been handed off in full, so filling restarts at its start.
              idx = 0;
            }
            System.arraycopy(pPCMData, rindex, pcm_data, idx, pcm_dataSize);
            idx += pcm_dataSize;

            ArrayPool.inst().release(pAudioTask.getData());
          } catch (Exception e) {
            e.printStackTrace();
          }
        }

        // A new array is all zeros, so the unfilled tail of the last frame is padded with silence
        // before the final send.
        byte[] empty = new byte[pcm_data.length - idx];
        System.arraycopy(empty, 0, pcm_data, idx, empty.length);
        if(!isKaraokeOutput){
          audioTrack.write(pcm_data, 0, pcm_data.length);
        }else{
          mKaraoke.SendPCMData(pcm_data);
          // StopVoice follows the last frame only on the Karaoke path.
          mKaraoke.StopVoice();
        }

        audioTrack.flush();
        audioTrack.stop();
        audioTrack.release();

        isRunning = false;
        // The pipes and queue are freed only here, after the end marker, once run has stopped
        // reading.
        KtvSoundHandler.this.onFinalStop();
      }
    }
    
    private String byteArrayToString(byte[] array) {
      StringBuilder sb = new StringBuilder();
      sb.append('[');
      if (array != null && array.length > 0) {
        // Formats the first 30 bytes in hex for the send log.
        for (int i = 0; i < 30; i++) {
          sb.append(String.format("%x", array[i]));
          sb.append(',');
        }
        sb.deleteCharAt(sb.length() - 1);
      }
      sb.append(']');
      return sb.toString();
    }
    
  }
