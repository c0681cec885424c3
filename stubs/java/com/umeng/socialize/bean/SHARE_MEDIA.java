// Stand-in for the Umeng social share SDK's platform names (the ones the code shares to).
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, TWITTER, LINE
}
