/*
 * Holds the integer identifiers that tasks pass to their superclass as the task name, numbered
 * upward from 4001 to 4084. A task hands its name back through getTaskName(), and UserInfoTask
 * puts it into the EventData it posts, so receivers can tell one task's result from another's. The
 * values must stay distinct, because two tasks sharing one number could not be told apart by such
 * receivers.
 */
package com.obtalin.task;

/**
 * Only static final int fields with literal values, so each is a compile-time constant that Java
 * copies into every class reading it; after renumbering, every user must be recompiled or it keeps
 * the old number.
 */
public class TaskConst {
	/**
	 * The two login identifiers open the range at 4001 and 4002, and the rest follow in steps of
	 * one.
	 */
	public static final int HTTP_LOGIN_RC = 4001;
	public static final int HTTP_LOGIN_FB = 4002;

	public static final int GET_HOME_BANNER = 4003;

	public static final int GET_USER_INFO = 4004;// 获取用户信息,httptask
	public static final int LOAD_FACEINFO_TASK = 4005;// 获取用户头像,httptask
	/**
	 * UserInfoTask passes this to its superclass, so every EventData that task posts carries 4006.
	 */
	public static final int USER_INFO_TASK = 4006;

	public static final int UPLOAD_ERR_RESULT = 4007;
	public static final int UPLOAD_RUNTIME_RESULT = 4008;
	public static final int UPLOAD_FEEDBACK_RESULT = 4009;

	public static final int SAVE_AREA_INFO_TASK = 4010; // 省市信息
	public static final int GET_SONG_LIST = 4011;// 歌曲排行
	public static final int GET_MORE_REC_SONGS = 4012;// 热点歌曲more
	public static final int GET_HOT_SONG_MORE = 4013;//点击更多
	public static final int GET_RECOM_LIST = 4014;// 推荐
	public static final int MELODY_SEARCH = 4015;// 旋律模式 旋律搜歌
	public static final int MELODY_LENOVO = 4016;
	public static final int GET_DAILY_DATA = 4017;
	public static final int GET_USER_WORKS = 4018;
	public static final int SAVE_CHAT_RECORD = 4019; // 将某一用户消息列表的记录存到SharedPreference
	public static final int LOAD_CHAT_RECORD = 4020; // 从SharedPerference读取用户消息记录列表
	public static final int SAVE_CHAT_LIST = 4021;// 保存用户消息列表
	public static final int SEND_MSG = 4022;// 发送信息
	/**
	 * UploadUserInfoTask uses this as its task name; its result goes to an OnUploadUserListener
	 * rather than through an event.
	 */
	public static final int UPLOAD_USER_INFO = 4023; // 上传用户信息
	public static final int ADD_FOCUS = 4024;//添加关注
	public static final int CANCEL_FOCUS = 4025;//取消关注
	public static final int CHECK_FOCUS = 4026;//单向查询关注
	public static final int ADD_COMMENT = 4027;//赠送礼物或者评论
	public static final int LIST_COMMENT = 4028;
	public static final int PRAISE_STATUS = 4029;//点赞
	public static final int ADD_PRAISE = 4030;//点赞，点花
	/**
	 * UploadPhotoTask uses this as its task name and reports through an OnUploadListener with its
	 * own status codes.
	 */
	public static final int UPLOAD_PHOTO = 4031;//上传头像照片专辑
	public static final int GET_FOCUS_LIST = 4032;//获取关注列表
	public static final int GET_FANS_LIST = 4033;//获取粉丝列表
	public static final int LOAD_CACHE_CONTACT = 4034;//获取本地通讯录

	
	public static final int REPORT_LOCATION = 4035;//上报位置
	public static final int NEARBY_PEOPLE = 4036;//获取附近的人
	
	public static final int GET_PHOTO_WALL = 4037;//获取头像照片专辑 ,我的照片墙
	public static final int DEL_PHOTO_WALL = 4038;
	public static final int GET_ARTIST_LIST = 4039;//获取歌手列表
	
	public static final int ADD_SING_COUNT = 4040;
	
	public static final int GET_FRIEND_DYNAMIC = 4041;/*我的关注的好友动态*/
	public static final int SEARCH_USER = 4042;
	
	public static final int ADD_CONCERT_COUNT = 4043;
	
	public static final int SEARCH_BY_ARTIST = 4044;
	
	public static final int GET_HOTTEST_SONGS = 4045;
	
	public static final int GET_FRIEND_LIST = 4046;//新浪好友
	public static final int GET_RANK = 4047;//排行榜
	public static final int GET_AUTO_ACCOUNT = 4048;//审核账号
	
	/**
	 * 检测是否需要强制更新等平台参数
	 */
	public static final int CHECK_PLATFORM_PRIVILEGE = 4049;
	
	/**
	 * 平台好友
	 */
	public static final int GET_PLATFORM_FRIEND = 4050;
	
	/**
	 * 分享动态给好友
	 */
	public static final int SHARE_DYNAMIC = 4051;
	
	/**酷爱KTV热门包房*/
	public static final int GET_KTV_HOT = 4052;
	/**关注包房*/
	public static final int GET_KTV_FOCUS = 4053;
	
	/**我的包房*/
	public static final int GET_KTV_MINE = 4054;
	
	/**
	 * 查询服务器曲目库
	 */
	public static final int SEARCH_MELODY = 4056;
	
	/**
	 * 获取歌曲详细信息
	 */
	public static final int GET_SONG_INFO = 4057;
	
	/**
	 * 删除服务器曲目库
	 */
	public static final int DEL_SONG = 4058;
	
	/*最新:*/
	public static final int GET_NEW_LIST = 4059;
	
	/**
	 * 获取点赞人员
	 */
	public static final int GET_PRAISE_PEOPLE = 4060;
	
	/**
	 * 批量查询用户信息
	 */
	public static final int GET_SIMPLE_USER_INFO_BY_IDS = 4061;
	
	/**
	 * 获取发现页的插件信息
	 */
	public static final int GET_DISCOVER_PLUGIN_LIST = 4062;
	
	/**
	 * 获取活动栏的Banner数据
	 */
	public static final int GET_ACTIVITY_BANNER = 4063;
	
	/*上报识别结果*/
	public static final int REPORT_UPLOAD = 4064;
	
	/**
	 * 获取K歌好友头像
	 */
	public static final int GET_RC_FRINEDS_JOIN = 4065;
	
	/*注册*/
	public static final int REGISTER = 4066;
	
	/*重置密码*/
	public static final int RESET_PASSWORD = 4067;
	
	/**
	 * 获取活动列表
	 */
	public static final int GET_EVENT_SONGS = 4068;
	
	/**
	 * 判读是否为活动所能允许的歌曲
	 */
	public static final int JUDGE_EVENT_SONG = 4069;
	
	/**
	 * From here the numbering continues without gaps up to 4084; 4055 is the one value in the
	 * range that no field takes.
	 */
	public static final int DEL_SONG_LIST = 4070;
	/**
	 * 获取合唱榜
	 */
	public static final int GET_CHORUS_RANK = 4071;
	/**
	 * 获取合唱和声榜
	 */
	public static final int GET_CHORUS_MELODY_RANK = 4072;
	/**
	 * 获取收藏列表
	 */
	public static final int GET_COLLECT_LIST = 4073;
	/**
	 * 获取收藏状态
	 */
	public static final int GET_COLLECT_STATUS = 4074;
	/**
	 * 添加收藏
	 */
	public static final int GET_COLLECT_ADD = 4075;
	/**
	 * 删除收藏
	 */
	public static final int GET_COLLECT_DEL = 4076;
	/**
	 * 删除评论
	 */
	public static final int GET_COMMENT_DEL = 4077;

	public static final int EDIT_SONG_DESC = 4078;

	public static final int NOTICE_CHANGE = 4079;
	
	public static final int NOTICE_LIST = 4080;
	
	public static final int EVENT_NEW_YEAR = 4081;
	
	public static final int EVENT_NEW_YEAR_VOTE = 4082;
	
	public static final int ADD_FOCUS_BY_UIDS = 4083;
	
	/**
	 * The highest identifier in use, so a new constant would take 4085, or 4055 if that unused
	 * value is chosen.
	 */
	public static final int DELETE_SINGLE_RECORD = 4084;
}
