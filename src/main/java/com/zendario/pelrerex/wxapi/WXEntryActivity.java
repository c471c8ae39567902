/*
 * Subclasses the social library's WXCallbackActivity, inheriting all its callback handling
 * unchanged.
 */
package com.zendario.pelrerex.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

public class WXEntryActivity extends WXCallbackActivity {
}
