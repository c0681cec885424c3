/*
 * Fixed site, API and web page addresses used by the app.
 */
package com.obtalin.url;

public class URLConst {

	public static final String DOMAIN = "http://www.karaoke.example";
	public static final String FACEBOKK_FANS_PAGE = "https://www.facebook.com/karaokeapp";
	/**
	 * Ends with an empty param value, so a query string can be appended directly.
	 */
	public static final String API = "http://api.karaoke.example/?param=";

	//等级说明页  os token uuid
	public static final String LEVEL_URL = "http://karaoke.example/app/level/index.php?os=%s&token=%s&uuid=%s";
	//搜索反馈页  token uid vendor model
	public static final String SEARCH_FEEDBACK_URL = "http://karaoke.example/app/searchFeedback/index.php?token=%s&uid=%d&vendor=%s&model=%s";
	//关注平台账号页  os token
	public static final String PLATFORM_FOLLOW = "http://www.karaoke.example/app/follow/?os=%s&token=%s";
	//玩法教学
	public static final String TEACHING_URL = "http://karaoke.example/app/faq/";
	//重置密码
	public static final String RESET_PASSWORD = "http://karaoke.example/app/findpwd/";
	//隐私政策
	public static final String OBTALIN_PRIVACY = "http://karaoke.example/privacy.html";
}
