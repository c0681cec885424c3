/*
 * Decodes a music source into a PCM cache file at a 44100 Hz output rate. Unless Configure
 * disables the original track, it also decodes a second source into a second file. The caller then
 * streams both files back. decode chooses between reusing the cached files and decoding again; in
 * the second case it starts one background thread per source, and each thread copies decoded
 * chunks into its file. read and read2 open the files on first use and read them in sequence, and
 * release stops the threads and closes the files and codecs. Static last-URI fields, shared by
 * every instance, record which sources were last decoded to the end.
 */
package com.obtalin.audio;

import android.os.SystemClock;

import com.obtalin.AppCacheDir;
import com.obtalin.Configure;
import com.obtalin.manager.ArrayPool;
import com.obtalin.template.OnCompletionListener;
import com.obtalin.util.Util;
import com.utils.BaseThread;
import com.utils.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MusicDecoder {
	private final String TAG = "MusicDecoder";

	private String uri;
    private String uri2;
	private String path;
    private String path2;
	
	private AudioDecoder codec = null;
	private AudioDecoder codec2 = null;
	
	private RandomAccessFile mPcmFile = null;
	private RandomAccessFile mPcmFile2 = null;
	
	private DecThread mDecThread = null;
	private DecThread2 mDecThread2 = null;
	
	private long mPcmLength = 0;
	
	private boolean bValid = false;
	private boolean bValid2 = false;
	
	public AudioInfo mAudioInfo = null;
	
	public static String gLastMusicUri = "";
	private static String gLastMusicUri2 = "";

	
	/**
	 * Receives 0L when the first source cannot be opened in decode, and 1L when both decode
	 * threads report completion or the cached files are reused.
	 */
	private OnCompletionListener<Long> mOnCompletionListener = null;
	
	public void setCompletionListener(final OnCompletionListener<Long> listener){
		this.mOnCompletionListener = listener;
	}
	
	boolean bDecSuccess = false;
	boolean bDecSuccess2 = false;
	// Fires the outer listener once both decode threads have completed
	private OnCompletionListener<Long> mBothDecodedListener = new OnCompletionListener<Long>() {

		@Override
		public synchronized void onCompletion(Long data) {
			
			// Each call marks one more finished thread: the first call sets bDecSuccess and the
			// second sets bDecSuccess2, so the outer listener fires on the second call. The method
			// is synchronized so two threads cannot both set the first flag.
			if(!bDecSuccess){
				bDecSuccess = true;
			}else if(!bDecSuccess2){
				bDecSuccess2 = true;
			}
			
			if(bDecSuccess && bDecSuccess2){
				if(mOnCompletionListener != null){
					mOnCompletionListener.onCompletion(1L);
				}
			}
		}
	};

	/**
	 * Counts the bytes returned by read. mPcmLength is set to the file length when read opens the
	 * file, and DecThread grows it while writing.
	 */
	private long mReadTotal = 0L;
	/**
	 * True only once at least one byte has been read, every counted byte has been consumed, and
	 * any decode thread has stopped.
	 */
	public boolean isOutputEnd(){
		if(mDecThread != null){
			return mReadTotal > 0 && mReadTotal >= mPcmLength && !mDecThread.isRunning();
		}else{
			return mReadTotal > 0 && mReadTotal >= mPcmLength;
		}
	}
	public boolean isDecoding(){
		return mDecThread != null ? mDecThread.isRunning() : false;
	}
	
	public boolean decode(final String uri, final String uri2){
		
		if(Util.isEmptyStr(uri)){
			return false;
		}
		
		this.uri = uri;
		this.uri2 = uri2;

		this.path = AppCacheDir.getMediaCacheDir("music.pcm");
		this.path2 = AppCacheDir.getMediaCacheDir("music2.pcm");
		
	
		
		File f1 = new File(path);
		File f2 = new File(path2);
		
		// Reuse the cached PCM when the same music was decoded last time
		boolean bNeedDecode = true;
		// The cache is reused only if the first URI matches the last one decoded to the end and
		// its file exists. The second URI must also match unless the original track is disabled,
		// in which case music2.pcm is not needed.
		if(!Util.isEmptyStr(gLastMusicUri) && Util.equals(gLastMusicUri, this.uri) && f1.exists()
				&& (Configure.ins().isMusicOriginalDisabled() || Util.equals(gLastMusicUri2, this.uri2))){
			bNeedDecode = false;
		}
		
		// Both files are recreated empty so the writers start at zero bytes. Clearing
		// gLastMusicUri2 here keeps an interrupted second decode from counting as cached.
		if(bNeedDecode){
			f1.delete();
			f2.delete();
			gLastMusicUri2 = "";
			
			try {
				f1.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			try {
				f2.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
		
		// The first codec is opened even when the cache is reused, because bValid gates read and
		// mAudioInfo is taken from this codec.
		codec = new AudioDecoder();
		codec.setOutSampleRate(44100);
		bValid = codec.decode(this.uri);
		if(!bValid){
			if(mOnCompletionListener != null){
				mOnCompletionListener.onCompletion(0L);
			}
			return bValid;
		}
		
		this.mAudioInfo = codec.mAudioInfo;
		if(bValid){
		}
		
		
		if(!Configure.ins().isMusicOriginalDisabled()){
			codec2 = new AudioDecoder();
			codec2.setOutSampleRate(44100);
			bValid2 = codec2.decode(this.uri2);
			// A failed second codec is dropped, so DecThread2 returns at once and read2 returns 0.
			if(!bValid2){
				codec2.gc();
				codec2 = null;
			}
		}
		
		if(bNeedDecode){
			bDecSuccess = false;
			bDecSuccess2 = false;
			
			mDecThread = new DecThread();
			mDecThread2 = new DecThread2();
			
			mDecThread.setOnThreadCompletionListener(mBothDecodedListener);
			mDecThread2.setOnThreadCompletionListener(mBothDecodedListener);
			
			mDecThread.start();
			mDecThread2.start();
		}else{
			LogUtils.d(TAG, "bNeedDecode => false");
			
			if(mOnCompletionListener != null){
				mOnCompletionListener.onCompletion(1L);
			}
		}
		
		
		
		return bValid;
	}
	
	/**
	 * Opens music.pcm read-only on the first call, and only if the first codec opened. Any
	 * exception during open or read leaves the result at 0.
	 */
	public int read(final byte[] output, final int count){
		if(mPcmFile == null){
			if(!bValid)return 0;
			
			try {
				mPcmFile = new RandomAccessFile(path, "r");
				
				mPcmLength = mPcmFile.length();
				
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		
		int len = 0;
		try {
			// RandomAccessFile returns -1 at end of file, so only positive counts are added to
			// mReadTotal.
			len = mPcmFile.read(output,0, count);
			
			if(len > 0){
				mReadTotal += len;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		
		return len;
	}
	
	/**
	 * Works like read on music2.pcm but keeps no byte total, so isOutputEnd reflects only the
	 * first stream.
	 */
	public int read2(final byte[] output, final int count){
		if(mPcmFile2 == null){
			
			if(!bValid2)return 0;
			
			try {
				mPcmFile2 = new RandomAccessFile(path2, "r");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		int len = 0;
		try {
			len = mPcmFile2.read(output,0, count);
			
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		return len;
	}
	
	/**
	 * Rewinds both open files and the read total so playback can restart from the first byte.
	 * Files not yet opened already start at zero.
	 */
	public void reset(){
		if(bValid){
			mReadTotal = 0L;
			if(mPcmFile != null){
				try {
					mPcmFile.seek(0L);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(mPcmFile2 != null){
				try {
					mPcmFile2.seek(0L);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Ends only the decode threads; the files and codecs stay open for reading.
	 */
	public void stop(){
		if(mDecThread != null){
			mDecThread.over();
			mDecThread = null;
		}
		if(mDecThread2 != null){
			mDecThread2.over();
			mDecThread2 = null;
		}
	}
	
	public void release(){
		if(mDecThread != null){
			mDecThread.over();
			mDecThread = null;
		}
		if(mDecThread2 != null){
			mDecThread2.over();
			mDecThread2 = null;
		}
		if(mPcmFile != null){
			try {
				mPcmFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// With the handle cleared, a later read reopens the file from its start.
		mPcmFile = null;
		if(mPcmFile2 != null){
			try {
				mPcmFile2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mPcmFile2 = null;
		if(codec != null){
			codec.release();
			codec = null;
		}
		if(codec2 != null){
			codec2.release();
			codec2 = null;
		}
	}
	
	public void gc(){
		release();
	}
	
	/**
	 * Pulls 4096-byte chunks from codec and appends them to music.pcm, adding each written count
	 * to mPcmLength.
	 */
	class DecThread extends BaseThread {
		public void run2(){
			if(codec == null)return;
			
			int len = 0;
			
			RandomAccessFile pcmFile = null;
			
			try {
				pcmFile = new RandomAccessFile(path, "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			if(pcmFile == null)return;
			
			long total = System.currentTimeMillis();
			
			final byte[] readData = ArrayPool.inst().create(4096);
			
			while(isRunning()){
				len = codec.read(readData, readData.length);
				
				if(len > 0){
					try {
						pcmFile.write(readData, 0, len);
						mPcmLength += len;
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
								
				// Only a zero count ends the loop. A negative count is neither written nor stops
				// the loop, so polling continues every 5 ms until the thread stops.
				if(len == 0){
					break;
				}
				
				
				SystemClock.sleep(5);
			}
			
			if(pcmFile != null){
				try {
					pcmFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			ArrayPool.inst().release(readData);
			
			total = System.currentTimeMillis() - total;
			
			// Integer division truncates, so 2500 ms logs as 2 s.
			LogUtils.d(TAG, "decode music file use " + total + " ms => " + total / 1000 + " s");
			
			// Recording the URI only after the codec reached its end lets the next decode call
			// reuse the file. Any other outcome clears it.
			if(codec != null && codec.isOutputEnd()){
				gLastMusicUri = uri;
				
				LogUtils.d(TAG, "codec.isOutputEnd()");
			}else{
				gLastMusicUri = "";
			}
		}
	}
	
	/**
	 * Same loop as DecThread for codec2 and music2.pcm. It does not touch mPcmLength, and it sets
	 * gLastMusicUri2 instead.
	 */
	class DecThread2 extends BaseThread {
		public void run2(){
			if(codec2 == null)return;
			
			int len = 0;
			
			RandomAccessFile pcmFile_2 = null;
			
			if(codec2 != null){
				try {
					pcmFile_2 = new RandomAccessFile(path2, "rw");
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
			
			if(pcmFile_2 == null)return;
			
			long total = System.currentTimeMillis();
			
			final byte[] readData2 = ArrayPool.inst().create(4096);
			
			SystemClock.sleep(5);
			while(isRunning()){
				len = codec2.read(readData2, readData2.length);
					
				if(len > 0){
					try {
						pcmFile_2.write(readData2, 0, len);
						
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if(len == 0){
					break;
				}
				
				SystemClock.sleep(5);
			}
			
			if(pcmFile_2 != null){
				try {
					pcmFile_2.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			ArrayPool.inst().release(readData2);
			
			
			total = System.currentTimeMillis() - total;
			
			LogUtils.d(TAG, "decode music2 file use " + total + " ms => " + total / 1000 + " s");
			
			if(codec2 != null && codec2.isOutputEnd()){
				gLastMusicUri2 = uri2;
				LogUtils.d(TAG, "codec2.isOutputEnd()");
			}else{
				gLastMusicUri2 = "";
			}
			
		}
	}
	
}
