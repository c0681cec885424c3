/*
 * Holds one chat message as plain public fields set by either constructor; the four-argument form
 * leaves type at 0, which matches TYPE_TEXT, while the five-argument form sets it.
 */
package com.obtalin.im.model;

public class ChatMessage {
	public static final int TYPE_TEXT = 0;
	public int uid = 0;
	public String name = "";
	public long timespan = 0;
	public int type = 0;
	public String body = "";

	public ChatMessage(int uid, String name, long timespan, String body) {
		this.uid = uid;
		this.name = name;
		this.timespan = timespan;
		this.body = body;
	}
	
	public ChatMessage(int uid, String name, long timespan, int type,
			String body) {
		this.uid = uid;
		this.name = name;
		this.timespan = timespan;
		this.type = type;
		this.body = body;
	}
}
