package com.obtalin.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信回调入口，处理逻辑由WXCallbackActivity实现。
 */
public class WXEntryActivity extends WXCallbackActivity {
}
