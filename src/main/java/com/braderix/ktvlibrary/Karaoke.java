/*
 * Wraps a native karaoke library. Setup and room calls are queued as tasks on one background
 * looper thread that every instance shares, so they run one at a time in the order posted, while
 * the query and media methods call native code directly on the caller's thread. The constructor
 * queues nativeInit first, so setAddrs and join tasks posted later run after it. Events arriving
 * at onEvent are reposted to the constructing thread, where dispatchEvent logs each one and
 * decodes message events into typed callbacks on the registered handler.
 */
package com.braderix.ktvlibrary;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.utils.LogUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.conn.util.InetAddressUtils;

public final class Karaoke {
	/**
	 * Static, so the first constructor creates the thread and every later instance posts to the
	 * same queue.
	 */
	private static HandlerThread mNativeThread = null;
	private static AtomicReference<Handler> mNativeThreadHandler = new AtomicReference<Handler>();
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this object, so
	 * that thread needs a Looper or construction throws; event callbacks later run there.
	 */
	final Handler cwjHandler = new Handler();
	private Context mContext;
	private IKaraokeEventHandler mHandler;
	
	private native void nativeInit(Object context, String deviceId, String dir);
	private native void destory();

	private native void SetServerAddr(String ip, int port);
	private native void SetStreamAddr(String ip, int port);
	private native void SetStreamCacheAddr(String ip, int port);
	
	private native void SetUserInfo(int uid, String token);
	private native void JoinRoom(int room_id);
	private native byte[] sendRquest(int reqid, byte[] request);
	
	public native void RequestSongInfo(int repertoire_id, int type, String uuid);
	public native void CancelKtvRoomAdmin(int uin);
	public native void KickOffUser(int uin);
	public native void SetKtvRoomAdmin(int uin);
	public native void SetTopSong(int list_id);
	public native void CansongSong(int list_id);
	public native void UpdateSingMode(int type);
	public native int CanSing();
	public native void UserLeaveRoom();
	
	public native int GetRoomId();
	public native int GetUid();
	public native int GetOwner();
	public native int GetUserCount();
	public native int GetSingMode();
	public native MaixuInfo[] SyncSongList();
	public native int GetState();
	public native int[] GetAdminList();
	public native int[] GetUseList(int start, int len);
	
	public native void SendText(String content);
	public native void SendVoice(String filePath, int duration);
	public native void StopVoice();
	
	public native void SendPCMData(byte []data);
	public native EncodeInfo GetEncodeInfo();
	public native UserVoice [] FetchPcmData();
	public native void Record(int type);

	
	static {
		// Loads the native library once, when the class is initialized, before any native method
		// can be called.
		System.loadLibrary("karaoke");
	}

	public Karaoke(Context context, boolean monitorHeadsetEvent) {
		LogUtils.e("RSING_SDK","Karaoke init 0");
		mContext = context;
		
		createNativeThread();
		
		// nativeInit runs on the native thread, not here, so the constructor returns before
		// initialization finishes; tasks posted afterwards still queue behind it.
		NativeReq req = new NativeReq(new Runnable() {

			public void run() {
				nativeInit(mContext, getDeviceId(), getAppStorageDir());
				
				LogUtils.e("RSING_SDK","Agora voice engine initialized");
			}
		});
		runInNativeThread(req);
		
		
		LogUtils.e("RSING_SDK","Karaoke init 1");
	}
	
	 public static String getSdkVersion() {
	        return "0.8.2";
	 }
	 
		public void setKaraokeEventHandler(IKaraokeEventHandler handler) {
			this.mHandler = handler;
		}
		
		public String getDeviceId() {
			// Joins manufacturer, model, product, device, SDK level and kernel version with
			// slashes, then lowercases the whole string.
			String deviceId = Build.MANUFACTURER + "/" + Build.MODEL + "/" + Build.PRODUCT + 
					"/" + Build.DEVICE + "/" + Build.VERSION.SDK_INT + "/" + System.getProperty("os.version");
			return deviceId.toLowerCase();
		}
		
		private String getAppStorageDir() {
			if (this.mContext != null) {
				// Without the permission, or with a null context, null is returned and nativeInit
				// receives null.
				int res = this.mContext.checkCallingOrSelfPermission("android.permission.READ_EXTERNAL_STORAGE");
				
				if (res == PackageManager.PERMISSION_GRANTED)
				{
					return "/sdcard/" + this.mContext.getApplicationInfo().packageName;	
				}
				else
				{
					LogUtils.d("RSING_SDK","read external storage is not granted");
				}
			}
			return null;
		}
		
		public void setAddrs(final String ktv_ip, final int ktv_port, final String stream_ip, final int stream_port,
				final String cache_ip, final int cache_port) {
			// All three addresses are set in one queued task, so a join posted after this call
			// runs after them.
			NativeReq req = new NativeReq(new Runnable() {

				public void run() {
					SetServerAddr(ktv_ip, ktv_port);
					SetStreamAddr(stream_ip, stream_port);
					SetStreamCacheAddr(cache_ip, cache_port);
				}
			});
			runInNativeThread(req);
		}
		
		public void join(final int uid, final String token, final int room_id) {
			NativeReq req = new NativeReq(new Runnable() {

				public void run() {
					// User info and JoinRoom share one task, so no other queued task can run
					// between the two steps.
					SetUserInfo(uid, token);
					JoinRoom(room_id);
				}
			});
			runInNativeThread(req);
		}
		
		private void dispatchEvent(int eventId, byte[] evt, String report) {
			// Without a registered handler every event is dropped; otherwise each one goes to
			// onLogEvent, and only id 10000 carries a marshalled message that is decoded further.
			if (this.mHandler != null)
			{
				this.mHandler.onLogEvent(eventId, report);
				if (eventId == 10000)
				{
					EventNative.PEventMessage em = new EventNative.PEventMessage();
					if (evt == null) {
						return;
					}
					// A message that fails to decode is logged and dropped instead of letting the
					// exception reach the handler's looper.
					try {
						em.unmarshall(evt);
					} catch (RuntimeException e) {
						LogUtils.d("RSING_SDK", "malformed event message");
						return;
					}
					// Each case uses hasParams to check that the arrays are long enough for the
					// indices it reads; for example, 10006 needs four ints because it reads
					// para_int[3]. Unknown ids are ignored.
					switch (em.event) {
					case 10001:
						if (hasParams(em, 2, 0))
							this.mHandler.onJoinSuccess(em.para_int[0], em.para_int[1]);
						break;
					case 10002:
						if (hasParams(em, 1, 0))
							this.mHandler.onAddUser(em.para_int[0]);
						break;
					case 10003:
						if (hasParams(em, 2, 0))
							this.mHandler.onUserLeave(em.para_int[0], em.para_int[1]);
						break;
					case 10004:
						if (hasParams(em, 1, 0))
							this.mHandler.onChangeSingMode(em.para_int[0]);
						break;
					case 10005:
						if (hasParams(em, 2, 1))
							this.mHandler.onTextReceive(em.para_string[0], em.para_int[0], em.para_int[1]);
						break;
					case 10006:
						if (hasParams(em, 4, 1))
							this.mHandler.onRequestSongRes(em.para_string[0], em.para_int[0], em.para_int[3]);
						break;
					case 10007:
						if (hasParams(em, 4, 1))
							this.mHandler.onSingSong(em.para_string[0], em.para_int[0], em.para_int[1], em.para_int[3]);
						break;
					case 10008:
						if (hasParams(em, 2, 0))
							this.mHandler.onCancelSong(em.para_int[0], em.para_int[1]);
						break;
					case 10009:
						if (hasParams(em, 2, 0))
							this.mHandler.onOpTopSong(em.para_int[0], em.para_int[1]);
						break;
					case 10010:
						// These sync notifications take no parameters, so they are forwarded
						// without checks.
						this.mHandler.onSyncOnlineUsers();
						break;
					case 10011:
						if (hasParams(em, 2, 0))
							this.mHandler.onKickOffUser(em.para_int[0], em.para_int[1]);
						break;
					case 10012:
						this.mHandler.onSyncManagers();
						break;
					case 10013:
						this.mHandler.onSyncRoomInfo();
						break;
					case 10014:
						this.mHandler.onSyncSingList();
						break;
					}
				}
			}
		}
		
		/**
		 * A requirement of zero skips that check, so a null array passes; otherwise the array must
		 * be non-null and at least that long, and ints=2 rejects a one-element para_int.
		 */
		private static boolean hasParams(EventNative.PEventMessage em, int ints, int strings) {
			return (ints == 0 || (em.para_int != null && em.para_int.length >= ints))
					&& (strings == 0 || (em.para_string != null && em.para_string.length >= strings));
		}
		
		// Called from native code; hands the event over to the thread that created this object.
		private void onEvent(final int eventId, final byte[] evt,
				final String report) {
			
			Runnable mUpdateResults = new Runnable() {
				public void run() {
					dispatchEvent(eventId, evt ,report);
				}
			};
			// Posting makes dispatchEvent, and so every handler callback, run on the thread that
			// built cwjHandler instead of the calling thread.
			this.cwjHandler.post(mUpdateResults);
		}
		
		private static void createNativeThread() {
			// The unlocked read skips the lock once the handler exists, and the second read inside
			// the lock keeps two callers from each starting a thread.
			if (mNativeThreadHandler.get() == null) {
				synchronized (mNativeThreadHandler) {
					if (mNativeThreadHandler.get() == null) {
						mNativeThread = new HandlerThread("karaoke native");
						mNativeThread.start();
						Handler handler = new Handler(mNativeThread.getLooper());
						mNativeThreadHandler.set(handler);
					}
				}
			}
		}

		private static void runInNativeThread(Runnable r) {
			// Needs createNativeThread to have run first, which each Karaoke constructor does
			// before posting.
			mNativeThreadHandler.get().post(new NativeReq(r));
		}
		
		
		public int getNetworkType()
		{
			mContext.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE");
			return -1;
		}

		/**
		 * Scans every interface and address for the first non-loopback IPv4 address; returns 0 if
		 * none is found or if enumeration throws.
		 */
		public int getLocalHost()
		{
			try
			{
				List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
				for (NetworkInterface intf : interfaces) {
					List<InetAddress> addrs = Collections.list(intf.getInetAddresses());
					for (InetAddress addr : addrs) {
						if (!addr.isLoopbackAddress())
						{
							String sAddr = addr.getHostAddress().toUpperCase();
							boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);
							if (isIPv4)
							{
								byte ipData[] = addr.getAddress();
								if (ipData != null && ipData.length >= 4)
								{
									int localhost = (ipData[0] & 0xff) | (ipData[1] & 0xff) << 8 | (ipData[2] & 0xff) << 16 | (ipData[3] & 0xff) << 24;
									return localhost;
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {} 
			return 0;
		}
		



		/**
		 * Swallows any Throwable from its task, so one failing native call does not end the shared
		 * looper thread and later queued tasks still run.
		 */
		private static class NativeReq implements Runnable {
			private Runnable mTask;

			public NativeReq(Runnable r) {
				this.mTask = r;
			}

			public void run() {
				try {
					if (this.mTask != null)
					{
						LogUtils.e("RSING_SDK Before", "rsing voice engine initialized");
						this.mTask.run();
						LogUtils.e("RSING_SDK after", "rsing voice engine initialized");
					}
				} catch (Throwable t) {
				}
			}
		}
	

		
		/**
		 * Element type of the array returned by SyncSongList; toString formats all six fields for
		 * logging.
		 */
		public static class MaixuInfo{
			public int uid;
			public int songId;
			public int times;
			public int leftTimes;
			public int maixuId;
			public String info;
			public String toString() {
				return String.format("{ uid:%d, songId:%d, times:%d,leftTimes:%d maixuId:%d, info:%s }",
						uid, songId, times, leftTimes, maixuId, info);
			}
		}

		/**
		 * Returned by GetEncodeInfo; holds channel, rate and pcmlength as plain ints.
		 */
		public static class EncodeInfo{
			public int channel;
			public int rate;
			public int pcmlength;
			public String toString() {
				return String.format("{ channel:%d, rate:%d, pcmlength:%d }",
						channel, rate, pcmlength);
			}
		}
		
		/**
		 * Returned in arrays by FetchPcmData, pairing a uid with its PCM bytes; toString leaves
		 * out the bytes.
		 */
		public static class UserVoice{
			public int uid;
			public byte []pcm_data;
			public String toString() {
				return String.format("{ uid:%d}",
						uid);
			}
		}
}
