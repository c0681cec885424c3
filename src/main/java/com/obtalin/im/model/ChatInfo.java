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
	/** Read state of a received message; {@link #READED} once read. */
	public int read_state;
	public static final int READED = 1;
	/** Upload state and percentage of a sent picture; {@link #UPLOAD_ING} while uploading. */
	public int uploadState;
	public int progress;
	public static final int UPLOAD_ING = 1;
	/** A received picture: 1 downloading, 2 not downloaded (or failed), 3 downloaded. */
	public int downloadState;
	public int imgWidth;
	public int imgHeight;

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
