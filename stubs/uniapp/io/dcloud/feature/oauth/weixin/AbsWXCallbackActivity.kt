// Stand-in for the WeChat sign-in service's callback activity, which is not rebuilt: it finishes at once.
package io.dcloud.feature.oauth.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        finish()
    }
}
