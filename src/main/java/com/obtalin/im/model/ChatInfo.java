package com.obtalin.im.model;

import java.io.Serializable;

/**
 * Equality is by msgId only, and only against a Long. Another ChatInfo never compares equal, even
 * with the same msgId.
 */
public class ChatInfo implements Serializable {
	public long msgId;
	public int type;
	public int uid;//发送者uid
	public String time;
	/**
	 * Kept beside the string time; the two are not synced in this class.
	 */
	public long timeMillis;
	public String name;
	public String content;

	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if (o instanceof Long) {
			long id = (long) o;
			if (id == msgId) {
				ret = true;
			}
		}
		return ret;
	}

}
