/*
 * Summary row for one conversation partner, holding the latest message, its time and a read state;
 * it can be serialized and sorted.
 */
package com.obtalin.im.model;

public class RecordListInfo implements Comparable, java.io.Serializable {
	public int uid; // 发消息对象uid
	public long time; // 最新消息时间
	public String timeString;

	public String name; // 发消息对象昵称
	public String msg; // 最新消息内容
	public String iconUrl; // 对方头像

	public int read;

	public long recordTime;// 记录时间

	public static final int MSG_READED = 0;
	public static final int MSG_UNREADED = 1;
	public static final int MSG_READING = 2;

	/**
	 * Compares the other item's time against this one's, so sorting puts newest first: this.time 5
	 * against other.time 9 gives a positive result, placing this after the other; null or other
	 * types give -1.
	 */
	@Override
	public int compareTo(Object o) {
		int ret = -1;
		if (o != null && o instanceof RecordListInfo) {
			RecordListInfo tempInfo = (RecordListInfo) o;
			Long t1 = tempInfo.time;
			Long t2 = this.time;
			ret = t1.compareTo(t2);
		}
		return ret;
	}
}
