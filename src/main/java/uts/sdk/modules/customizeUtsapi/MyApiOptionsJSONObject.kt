/*
 * JS-facing version of MyApiOptions with UTSCallback callbacks. myApiByJs maps each field onto
 * MyApiOptions.
 */
package uts.sdk.modules.customizeUtsapi

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class MyApiOptionsJSONObject : UTSJSONObject(){
	var paramA: Boolean = false

	var success: UTSCallback? = null

	var fail: UTSCallback? = null

	var complete: UTSCallback? = null
}
