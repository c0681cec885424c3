/*
 * Test screen that builds a button and a scrolling text log in code, creates one process-wide
 * Karaoke on first use, registers an event handler, sets server addresses and joins a room. The
 * handler writes received events into the text view, and the button starts recording.
 */
package com.braderix.ktvlibrary;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class TestActivity extends Activity {
	private Button speak_button;
	public TextView textView;
	private KaraokeEventHandler handler;
	/**
	 * Static, so one engine survives activity recreation and is reused instead of being
	 * initialized again.
	 */
	private static Karaoke karaoke = null;
	/**
	 * Tracks which activity's handler is registered, so onDestroy of an older instance does not
	 * unregister a newer one's.
	 */
	private static KaraokeEventHandler activeHandler = null;
	/**
	 * Per instance, so each newly created activity registers its own handler and joins again.
	 */
	private boolean Init = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout linearLayout1 = new LinearLayout(this);
        linearLayout1.setOrientation(LinearLayout.VERTICAL);
        linearLayout1.setLayoutParams(new     LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        
        ScrollView scollView=new ScrollView(this);
        scollView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        
        LinearLayout linearLayout=new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
        
        speak_button = new Button(this);
        speak_button.setText("speak");
        linearLayout1.addView(speak_button);

        textView = new TextView(this);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT)); 

        linearLayout.addView(textView);  
        
        scollView.addView(linearLayout);
        linearLayout1.addView(scollView);
        
        setContentView(linearLayout1);
        
        speak_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				karaoke.Record(0);
			}
        });
        
        if (!Init)
        {
        	 // uid stays 0 if the telephony lookup throws; hashCode may be negative, so uid%1000
        	 // ranges from -999 to 999, and a hash of -1234 joins as 100000-234 = 99766.
        	 int uid = 0;
        	 try {
					TelephonyManager mTm = (TelephonyManager) this.getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);   
					String tmDevice = "" + mTm.getDeviceId();   
					String tmSerial = "" + mTm.getSimSerialNumber();    
					uid = tmDevice.hashCode();
				} catch (Exception e) {
				} 

             handler = new KaraokeEventHandler();
     		if (karaoke == null)
     			karaoke = new Karaoke(this.getApplicationContext(), false);
     		karaoke.setKaraokeEventHandler(handler);
     		activeHandler = handler;
     		
     		// Queued before join on the native thread, so the addresses are set before the room
     		// join runs.
     		karaoke.setAddrs("203.0.113.10", 10000, "203.0.113.10", 10001,
     				"203.0.113.10", 10002);
     		karaoke.join(100000+uid%1000, "", 100000);	
     		textView.setText(textView.getText() + "create "+"Hello android"+"\n");  
     		Init = true;
        }

	
    } 
    
    @Override
    protected void onDestroy() {
        // Clears only the handler this instance registered; if a newer activity has replaced it,
        // activeHandler differs and nothing is unregistered.
        if (karaoke != null && handler != null && activeHandler == handler) {
            karaoke.setKaraokeEventHandler(null);
            activeHandler = null;
        }
        super.onDestroy();
    }
    
    /**
     * Counts log events; every 50th replaces the text view's contents instead of appending, which
     * bounds its length.
     */
    int logLen = 0;
    
    public class KaraokeEventHandler implements IKaraokeEventHandler {
    	/**
    	 * Refers to the enclosing activity so the callbacks update its text view.
    	 */
    	final TestActivity ha = TestActivity.this;
    	
    	KaraokeEventHandler() {
    	}
    	
    	public void onLogEvent(int eventId, String report) {
    			logLen ++;
    			if (logLen % 50 == 0)
    				ha.textView.setText("log event: " + String.valueOf(eventId) + "," + report + " \n");
    			else
    				ha.textView.setText(textView.getText() + "log event: " + String.valueOf(eventId) + "," + report + " \n");
    	}
    	public void onJoinSuccess(int room_id, int result) {
    		ha.textView.setText(textView.getText() + " on join success: "+String.valueOf(result)+"\n");    
    	}
    	public void onAddUser(int uid) {
    		ha.textView.setText(textView.getText() + " add user: "+String.valueOf(uid)+"\n");   
    		
    	}
    	public void onUserLeave(int uid, int reason) {
    		ha.textView.setText(textView.getText() + " remove user: "+String.valueOf(uid)+"\n");      
    	}
    	/**
    	 * These events are received but not shown.
    	 */
    	public void onChangeSingMode(int status) {
    	}
    	public void onTextReceive(String msg, int uid, int time) {
    	}
    	public void onRequestSongRes(String msg, int uid, int time) {
    	}
    	public void onSingSong(String msg, int uid, int time, int maixuId) {
    	}
    	public void onCancelSong(int maixuId, int rescode) {
    	}
    	public void onOpTopSong(int maixuId, int rescode) {
    	}
    	public void onSyncOnlineUsers() {
    		// GetUserCount is a direct native call, so it runs on the UI thread where events are
    		// dispatched.
    		ha.textView.setText(textView.getText() + "user size: " + String.valueOf(karaoke.GetUserCount())+"\n");
    	}
    	public void onKickOffUser(int op, int uid) {
    	}
    	public void onSyncManagers() {
    	}
    	public void onSyncRoomInfo() {
    		ha.textView.setText(textView.getText() + " owner is: " + String.valueOf(karaoke.GetOwner())+"\n");
    	}
    	public void onSyncSingList() {
    	}
    }
  
}
