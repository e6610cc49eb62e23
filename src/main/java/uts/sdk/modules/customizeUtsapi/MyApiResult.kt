package uts.sdk.modules.customizeUtsapi

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

// 定义 MyApiResult 类
open class MyApiResult (
	@JsonNotNull
	public var fieldA: Number,
	@JsonNotNull
	public var fieldB: Boolean = false,
	@JsonNotNull
	public var fieldC: String,
) : UTSObject(){}
