/*
 * Empty subclass that takes all its behavior from AbsWXPayCallbackActivity and adds nothing.
 */
package com.tp.teleprompter.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {
	
}
