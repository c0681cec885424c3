/*
 * Bridges the app to the native IM library: outgoing operations become text commands passed to
 * IMProto.process, and native callbacks arrive in the same text format through invokeListener.
 * Each callback is posted to a main-looper Handler, parsed by CmdParser and dispatched to the
 * ImListener methods, which update login state and post EventBus events or hand data to
 * ChatMsgHelper and NotificationCenter. init must run before login, and a successful login must
 * precede setNick, setDeviceToken or the send methods; bInited and bLogined make them silent
 * no-ops otherwise. Failed logins are retried on the Handler through reloginRunnable.
 */
package com.obtalin.im;

import android.os.Handler;
import android.os.Message;

import com.base64.Base64;
import com.obtalin.AppApplication;
import com.obtalin.activity.CrashActivity;
import com.obtalin.event.EventData;
import com.obtalin.event.ShowEvent;
import com.obtalin.im.model.ChatMessage;
import com.obtalin.im.utils.ChatMsgHelper;
import com.obtalin.manager.ActivityManager;
import com.obtalin.manager.GcmManager;
import com.obtalin.manager.NotificationCenter;
import com.obtalin.manager.UserInfoManager;
import com.obtalin.model.UserInfo;
import com.obtalin.util.Util;
import com.utils.LogUtils;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IMProtoControler implements ImListener {

	protected boolean bLogined = false;
	/**
	 * Bound to the main looper so parsing and dispatch of native callbacks run on the main thread
	 * rather than on the caller's thread.
	 */
	protected Handler mHandler = new Handler(AppApplication.getContext().getMainLooper()){
		@Override
		public void handleMessage(Message msg){
			if (msg.what == HD_INVOKE_MESSAGE)
				onInvokeMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	};
	ImInvokeListener invokeListener = new ImInvokeListener(){
		@Override
		public void onInvoke(String data) {
			LogUtils.e("obtalin-improto", "ImInvokeListener-onInvoke(" + data);
			// The raw command string rides in msg.obj; arg1 and arg2 are unused zeros.
			Message msg = mHandler.obtainMessage(HD_INVOKE_MESSAGE, 0,0, data);
			msg.sendToTarget();
		}
	};
	
	/**
	 * Created on first call; the single shared instance holds the login state and retry count.
	 */
	static public IMProtoControler getInstance(){		
		if (instance == null){
			instance = new IMProtoControler();
		}
		return instance;
	}

	/**
	 * Commands are matched case-insensitively and unrecognised names are ignored. For
	 * onChatMessage the five arguments are read by position as uid, name, timestamp, type and
	 * body; a missing or non-digit numeric argument becomes INT_INVALUE and a missing string
	 * becomes empty.
	 */
	public void onInvokeMessage(int what, int arg1, int arg2, Object obj){
		String data = (String) obj;
		LogUtils.e("IMProtoControler", "onInvoke(" + data);
		
		CmdParser parser = new CmdParser(data);
		String cmd = parser.getCmd();
		if (cmd.equalsIgnoreCase("onLogined")){
			onLogined();
		}else if (cmd.equalsIgnoreCase("onLoginFailed")){
			int code = parser.getArgAsInt(0, INT_INVALUE);
			onLoginFailed(code);
		}else if (cmd.equalsIgnoreCase("onReconnecting")){
			int state = parser.getArgAsInt(0, INT_INVALUE);
			onReconnecting(state);
		}else if (cmd.equalsIgnoreCase("onDisconnect")){
    		int reason = parser.getArgAsInt(0, INT_INVALUE);
    		onDisconnect(reason);
		}else if (cmd.equalsIgnoreCase("onChatMessage")){
		    int uid = parser.getArgAsInt(0, INT_INVALUE);
		    String name = parser.getArg(1);
    		long timespan = parser.getArgAsLong(2, INT_INVALUE);
    		int type = parser.getArgAsInt(3, INT_INVALUE);
    		String body = parser.getArg(4);
    		onChatMessage(uid, name, timespan, type, body);
		}else if (cmd.equalsIgnoreCase("onHaloMessage")) {
		    int msg_id = parser.getArgAsInt(0, INT_INVALUE);
		    int msg_type = parser.getArgAsInt(1, INT_INVALUE);
		    String body = parser.getArg(2);
		    onHaloMessage(msg_id, msg_type, body);
		}else if (cmd.equalsIgnoreCase("onNativeCrashed")){
			onNativeCrashed();
		}
	}
	
	public void onNativeCrashed(){
		// The exception is created only to print the Java stack at this point; it is never thrown,
		// and CrashActivity is launched next.
		new RuntimeException("crashed here (native trace should follow after the Java trace)").printStackTrace();
		ActivityManager.startActivity(CrashActivity.class);
	}
		
	/////////////////// C++ implements /////////////////////////////////////
	//// external commands ////////////////////////////////////
	static public final int TYPE_DEFAULT = 0;	
	static public final int TYPE_URL = 1;	
	static public final int TYPE_SONG = 2;	
	static public final int TYPE_CHORUS = 3;	
	
	public void relogin(){
		// Retries only when a previous login stored a positive uid and non-empty token; the
		// runnable it posts also increments mReloginCount.
		if (mUID > 0 && mToken.length() > 0){
			mHandler.postDelayed(reloginRunnable, 100);
		}
	}
	@Override
	public void onLogined(){
		LogUtils.d("IMProtoControler", "onLogined");
		// bLogined must be set before setNick below, which returns early while not logged in.
		bLogined = true;
		mReloginCount = 0;
		UserInfo myinfo = UserInfoManager.getInstance().getMyInfo();
		if(myinfo != null && !Util.isEmptyStr(myinfo.getNick())) {
			setNick(myinfo.getNick());
		}
		//get google push id
		LogUtils.d("GcmRegistrationService",
				"GcmManager.inst().checkGooglePlayServicesEnabled() " + GcmManager.inst().checkGooglePlayServicesEnabled());
		// Push-registration errors are swallowed so ON_IM_LOGIN_SUCCESS is still posted.
		try {
			if (GcmManager.inst().checkGooglePlayServicesEnabled()) {
				GcmManager.inst().fetchGooglePlayRegId();
			}
		} catch(Exception e) {
		}
		EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_LOGIN_SUCCESS));
	}
	@Override
	public void onLoginFailed(int rescode){
		LogUtils.d("IMProtoControler", "onLoginFailed(" + rescode);
		// Each retry increments mReloginCount through reloginRunnable, so after the first failure
		// up to five retries run 3 s apart; the sixth failure resets the count and posts
		// ON_IM_LOGIN_FAILED.
		if (mReloginCount >= 5){
			mReloginCount = 0;
			EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_LOGIN_FAILED, rescode));
		}else{
			mHandler.postDelayed(reloginRunnable, 3000);
		}
	}
	@Override
	public void onReconnecting(int state){
		LogUtils.d("IMProtoControler", "onReconnecting(" + state);
		EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_RECONNECTINGD, state));
	}
	@Override
    public void onDisconnect(int reason){
    	LogUtils.d("IMProtoControler", "onDisconnect(" + reason);
		// Clearing the flag turns setNick, setDeviceToken and both send methods into no-ops until
		// the next onLogined.
		bLogined = false;		
    	EventBus.getDefault().post(new EventData(ShowEvent.ON_IM_DISCONNECT, reason));
    }
	@Override
	public void onChatMessage(int userId, String name, long timestamp, int type, String body){
		LogUtils.d("IMProtoControler", "onChatMessage(" + userId + "," + name + "," + timestamp + "," + body);
		ChatMessage msg = new ChatMessage(userId, name, timestamp, type, body);
		ChatMsgHelper.createInstance().receiveMsg(msg);
	}
	@Override
    public void onHaloMessage(int msgId, int msgType, String body) {
        LogUtils.d("IMProtoControler", "onHaloMessage(" + msgId + "," + msgType + "," + body);
        NotificationCenter.inst().notifyMessage(msgId, msgType, body);
    }
	
    public boolean isLogined(){
    	return bLogined;
    }

    public boolean isInited(){
    	return bInited;
    }
    
	//// sdk control ////////////////////////////////////
	public void init(){
		// Guarded so the native library is started and initialised only once; the init command
		// carries a host string and a port number.
		if (bInited) return;
		LogUtils.d("IMProtoControler", "init()");	
		bInited = true;
		IMProto.start(invokeListener);
		CmdBuilder cmd = new CmdBuilder(IM_CMD_INIT);
		cmd.append("203.0.113.10");
		cmd.append(82);
		IMProto.process(cmd.build());
	}
	
	public void login(int uid, String token){
		// Ignored before init, while already logged in, or with a non-positive uid or empty token;
		// credentials are stored only after these checks, so reloginRunnable reuses the last
		// accepted pair.
		if (!bInited || bLogined) return;
		if (uid <=0 || Util.isEmptyStr(token)) return;
		LogUtils.d("IMProtoControler", "login(" + uid + ")");
		this.mUID = uid;
		this.mToken = token;
		CmdBuilder cmd = new CmdBuilder(IM_CMD_LOGINBYTOKEN);		
		cmd.append(uid);
		cmd.append(token);
		IMProto.process(cmd.build());
	}	
	public void logout(){
		if (!bInited || !bLogined) return;
		CmdBuilder cmd = new CmdBuilder(IM_CMD_LOGOUT);
		cmd.append(0);
		IMProto.process(cmd.build());
		// The flag is cleared right after the command is sent rather than waiting for
		// onDisconnect.
		bLogined = false;
	}
	
	public void setNick(String nick){
		if (!bInited || !bLogined) return;		
		CmdBuilder cmd = new CmdBuilder(IM_CMD_SETNICK);
		cmd.append(nick);
		IMProto.process(cmd.build());
	}
	public void setDeviceToken(String strDeviceToken){
		if (!bInited || !bLogined) return;
		CmdBuilder cmd = new CmdBuilder(IM_CMD_SETDEVICETOKEN);
		cmd.append(strDeviceToken);
		IMProto.process(cmd.build());
	}
	public void sendMessage(int toUid, int type, String msg){
		if (!bInited || !bLogined) return;	
		CmdBuilder cmd = new CmdBuilder(IM_CMD_SENDMESSAGE);
		cmd.append(toUid);
		cmd.append(type);
		cmd.append(msg);
		IMProto.process(cmd.build());
	}
    public void sendHaloMessage(int type_, String msg) {
        if (!bInited || !bLogined) return;  
        CmdBuilder cmd = new CmdBuilder(IM_CMD_SENDHALOMESSAGE);
        cmd.append(type_);
        cmd.append(msg);
        IMProto.process(cmd.build());
    }

	private static IMProtoControler instance = null;
	private int mUID	= 0;
	private String mToken = "";
	private boolean bInited	= false;
	private int mReloginCount = 0;
	/**
	 * Counts each attempt before calling login; onLogined resets the count and onLoginFailed
	 * compares it with five.
	 */
	protected Runnable reloginRunnable = new Runnable(){
		public void run(){ 
			mReloginCount += 1;
			login(mUID, mToken);
		}
	};
	
	// static keys
	public static final String IM_CMD_INIT						=  "init";
	public static final String IM_CMD_THREADLOOP				=  "threadLoop";
	public static final String IM_CMD_LOGIN					=  "login";
	public static final String IM_CMD_SENDMESSAGE				=  "sendMessage";
    public static final String IM_CMD_SENDHALOMESSAGE          =  "sendHaloMessage";
	public static final String IM_CMD_LOGOUT					=  "logout";
	public static final String IM_CMD_SETNICK					=  "setNick";
	public static final String IM_CMD_SETDEVICETOKEN			= 	"setDeviceToken";
	public static final String IM_CMD_TEST						=  "test";
	public static final String IM_CMD_UNKOWN					=  "unkown";
	public static final String IM_CMD_LOGINBYTOKEN				= "loginByToken";
	public static final String IM_CMD_DUMP						= "setDumpDir";
	/**
	 * Sentinel default returned by the numeric argument getters when an argument is absent or not
	 * plain digits.
	 */
	public static final int 	INT_INVALUE						= -65555;
	//invoke
	public static final int HD_INVOKE_MESSAGE					= 1001;

	/**
	 * Builds strings of the form cmd:type)value,type)value, with each value Base64-encoded so its
	 * characters cannot collide with the colon, comma and parenthesis separators. Example:
	 * CmdBuilder("sendMessage") with append(7), append(0), append("hi") gives sendMessage:int)
	 * plus encoded 7, then ,int) plus encoded 0, then ,string) plus encoded hi. With no arguments
	 * build returns the command followed by a bare colon.
	 */
	public static class CmdBuilder{
		String mCmd = IM_CMD_UNKOWN;
		String mArgs = "";

		public CmdBuilder(String cmd){
			this.mCmd = cmd;
		}
		
		public String build(){
			return mCmd + ":" + mArgs;
		}
		private String filter(String src){
			return Base64.encode(src);
		}
		private void appendTypeAndValue(String type_str, String value){
			// The comma goes only between arguments, never before the first.
			if (mArgs.length() > 0){
				mArgs += ",";
			}
			mArgs += type_str + ")" + filter(value);
		}
		public void append(String value){
			appendTypeAndValue("string", value);
		}
		public void append(int value){
			appendTypeAndValue("int", ""+value);
		}
		public void append(long value){
			appendTypeAndValue("long", ""+value);
		}
		public void append(short value){
			appendTypeAndValue("short", ""+value);
		}
		public void append(float value){
			appendTypeAndValue("float", ""+value);
		}
		public void append(double value){
			appendTypeAndValue("double", ""+value);
		}
		public void append(byte value){
			appendTypeAndValue("byte", ""+value);
		}
		public void append(boolean value){
			appendTypeAndValue("bool", value ? "true" : "false");
		}
	}
		
	public static class CmdParser{
		public static class ArgData{
			public String type_ = "";
			public String value_ = "";
			public ArgData(String t, String v){
				this.type_ = t;
				this.value_ = v;
			};
		}
		
		private String m_src = "";
		private String m_cmd = "";
		
		ArrayList<String> m_lsArgs = new ArrayList<String>();
		/**
		 * Splits at the first colon only; a string without one is taken whole as the command with
		 * no arguments. Splitting the rest on commas relies on encoded values containing no comma.
		 */
		public CmdParser(String str){
			
			m_src = str;
			m_cmd = "";
			if (str.length() > 0){
				int index = str.indexOf(":");
				if (index < 0){
					this.m_cmd = str;
				}else{
					m_cmd = str.substring(0, index);
					//args make
					String args_str = str.substring(index +1);
					if (args_str.length() > 0){						
						m_lsArgs.clear();
						String[] ary = args_str.split(",");
						int size = ary.length;
						for (int i = 0; i < size; i += 1){
							String item = ary[i];
							m_lsArgs.add(item);
						}
					}
				}
			}
		}
		
		String getCmd(){
			return m_cmd;			
		}
		
		private String restore(String src){
			return Base64.decode(src);
		}
		
		/**
		 * Returns null for an out-of-range index or an item without text after a closing
		 * parenthesis; otherwise pairs the type before it with the decoded value after it.
		 */
		public ArgData getArgData(int index){			
			if (m_lsArgs.size() == 0) return null;
			if (index < 0 || index >= m_lsArgs.size())
				return null;
			String item = m_lsArgs.get(index);
			ArgData data = null;
			if (item != null && item.length() > 0){
				String[] parts = item.split("\\)");
				if (parts.length > 1){
					String key = parts[0];
					String vle = parts[1];
					vle = restore(vle);// restore
					data = new ArgData(key, vle);
				}
			}
			return data;
		}
		String getArgType(int index){
			return "";
		}
		String getArg(int index){
			String ret = "";
			ArgData data = getArgData(index);
			if (data != null){
				ret = data.value_;
			}
			return ret;
		}
		int getArgAsInt(int index, int def){
			int ret = def;
			ArgData data = getArgData(index);
			if (data != null){
				if (isNumeric(data.value_)){
					ret = Integer.valueOf(data.value_);
				}
			}
			return ret;
		}
		long getArgAsLong(int index, long def){
			long ret = def;
			ArgData data = getArgData(index);			
			if (data != null){
				if (isNumeric(data.value_)){
					ret = Long.valueOf(data.value_);
				}
			}
			return ret;
		}
		/**
		 * Accepts only a non-empty string made entirely of the digits 0 to 9, so a sign or decimal
		 * point makes the getters return their default.
		 */
		public static boolean  isNumeric(String str){
			boolean b = false;
			if (str != null && str.length() != 0){
				Pattern pattern = Pattern.compile("[0-9]*");
				Matcher isNum = pattern.matcher(str);			
				b = isNum.matches();
			}
			return b;
		}
	}

}
