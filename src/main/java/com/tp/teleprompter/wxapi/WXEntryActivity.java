/*
 * Empty subclass that takes all its behavior from AbsWXCallbackActivity and adds nothing.
 */
package com.tp.teleprompter.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
	
}
