/*
 * Checks the plug-in's sample API and helpers as the host calls them. myApiByJs reports through
 * success or fail and then complete, and myApiSyncByJs follows paramA. checkPermissionByJs asks
 * about the registered uni activity, and the app's manifest exposes both WeChat callback
 * activities.
 */
package uts.sdk.modules.customizeUtsapi

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class IndexTest {
    private val success = Results()
    private val fail = Results()
    private val complete = Results()

    private fun callMyApi(paramA: Boolean) = myApiByJs(MyApiOptionsJSONObject().also {
        it.paramA = paramA
        it.success = success
        it.fail = fail
        it.complete = complete
    })

    @Test
    fun myApiSucceedsWithTheResultWhenParamAIsTrue() {
        callMyApi(true)
        val result = success.values.single() as MyApiResult
        assertEquals(listOf<Any>(85, true, "some message"), listOf(result.fieldA, result.fieldB, result.fieldC))
        // complete receives the very object that success got.
        assertSame(result, complete.values.single())
        assertTrue(fail.values.isEmpty())
    }

    @Test
    fun myApiFailsWithError9010001WhenParamAIsFalse() {
        callMyApi(false)
        val error = fail.values.single() as MyApiFail
        assertEquals(listOf<Any>(9010001, "custom error mseeage1", "uts-api"), listOf(error.errCode, error.errMsg, error.errSubject))
        // On failure complete likewise gets the same error object, and success stays uncalled.
        assertSame(error, complete.values.single())
        assertTrue(success.values.isEmpty())
    }

    @Test
    fun myApiSyncFollowsParamA() {
        assertTrue(myApiSyncByJs(true).fieldB)
        assertFalse(myApiSyncByJs(false).fieldB)
    }

    @Test
    fun checkPermissionTellsWhetherTheUniActivityHoldsIt() {
        val host = hostActivity()
        // The check is made against the uni activity that hostActivity registers; a grant on its
        // application counts for it.
        assertFalse(checkPermissionByJs(Manifest.permission.RECORD_AUDIO))
        shadowOf(host.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertTrue(checkPermissionByJs(Manifest.permission.RECORD_AUDIO))
    }

    @Test
    fun weChatFindsBothCallbackActivities() {
        val packageManager = RuntimeEnvironment.getApplication().packageManager
        for (name in listOf("WXEntryActivity", "WXPayEntryActivity")) {
            val intent = Intent().setClassName("com.tp.teleprompter", "com.tp.teleprompter.wxapi.$name")
            // exported lets another app start them; resolveActivity gives null for a class the
            // package does not declare, which fails the test at the !!.
            assertTrue(name, packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
        }
    }
}
