/*
 * Error type handed to myApi's fail callback, with a numeric errCode.
 */
package uts.sdk.modules.customizeUtsapi

import io.dcloud.uniapp.IUniError

// MyApiFail 接口
interface MyApiFail : IUniError {
	override var errCode: Number
}
