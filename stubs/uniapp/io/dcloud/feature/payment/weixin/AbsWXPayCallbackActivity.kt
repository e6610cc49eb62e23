// Stand-in for the WeChat pay service's callback activity, which is not rebuilt: it answers unpaid
// (RESULT_CANCELED) and finishes at once.
package io.dcloud.feature.payment.weixin

import android.app.Activity
import android.os.Bundle

open class AbsWXPayCallbackActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setResult(RESULT_CANCELED)
        finish()
    }
}
