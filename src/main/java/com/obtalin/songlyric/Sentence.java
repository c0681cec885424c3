/*
 * Holds one lyric line's text together with the start and end times it covers; the two shorter
 * constructors leave the end time at 0 until setToTime is called.
 */
package com.obtalin.songlyric;

import java.io.Serializable;

public class Sentence implements Serializable {

	private static final long serialVersionUID = 20071125;
	private long fromTime;
	private long toTime;
	private String content;

	private static final long DISAPPEAR_TIME = 1000;

	public Sentence(String content) {
		this(content, 0, 0);
	}

	public Sentence(String content, long fromTime) {
		this(content, fromTime, 0);
	}

	public Sentence(String content, long fromTime, long toTime) {
		super();
		this.content = content;
		this.fromTime = fromTime;
		this.toTime = toTime;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Negative while toTime is still 0 and fromTime is positive.
	 */
	public long getDuring() {
		return toTime - fromTime;
	}

	public long getFromTime() {
		return fromTime;
	}

	public long getToTime() {
		return toTime;
	}

	/**
	 * Both ends count, so with 1000 and 2000 both 1000 and 2000 are inside; while toTime stays 0,
	 * a positive fromTime makes this false for every time.
	 */
	public boolean isInTime(long currentTime) {
		return currentTime >= fromTime && currentTime <= toTime;
	}

	public void setFromTime(long fromTime) {
		this.fromTime = fromTime;
	}

	public void setToTime(long toTime) {
		this.toTime = toTime;
	}

	@Override
	public String toString() {
		return "{" + fromTime + "(" + content + ")" + toTime + "}";
	}
}
