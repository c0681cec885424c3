/*
 * Integer codes naming kinds of chat entries, split into own-side and other-side variants for
 * plain chat, links, songs and chorus entries.
 */
package com.obtalin.im.model;

public class ChatType {

	/**
	 * One more than the largest code here (12), so every code from 0 through 12 is below this
	 * count; no code 6 is declared.
	 */
	public static final int TYPE_COUNT = 13;
	public static final int TYPE_OTHER_CHAT = 0;
	public static final int TYPE_ME_CHAT = 1;
	public static final int TYPE_SYS_CHAT = 2;
	/* 推送消息 **/
	public static final int TYPE_PUSH_CHAT = 3;
	/* 互动评论消息 **/
	public static final int TYPE_COMMENT_CHAT = 4;
	public static final int TYPE_SERVER_CHAT = 5;
	/*有外部链接*/
	public static final int TYPE_ME_URL= 7;
	public static final int TYPE_OTHER_URL = 8;
	/*自己私信有歌曲*/
	public static final int TYPE_ME_SONG= 9;
	public static final int TYPE_OTHER_SONG = 10;
	/*自己私信有合唱*/
	public static final int TYPE_ME_CHORUS= 11;
	public static final int TYPE_OTHER_CHORUS = 12;
	
}
