package uts.sdk.modules.customizeUtsapi

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 定义 MyApiOptions 类
open class MyApiOptions(
	@JsonNotNull // 必传字段
	var paramA: Boolean = false,
	// 成功回调函数
	var success: ((res: MyApiResult) -> Unit)? = null,
	// 失败回调函数
	var fail: ((err: MyApiFail) -> Unit)? = null,
	// 完成回调函数
	var complete: ((res: Any) -> Unit)? = null,
): UTSObject() {}
