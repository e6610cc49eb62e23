/*
 * Gives JavaScript callers a set of native functions: a sample API in synchronous and callback
 * forms, a launcher that opens MainActivity, wrappers over AudioStreamerManager, and a permission
 * check. Each *ByJs function turns the JS-facing option or callback types into the Kotlin ones and
 * then delegates. startFloating stores its arguments in the top-level custCallback and
 * custJsonData, and it hands the same data to CallbackUtils for MainActivity to read.
 */
package uts.sdk.modules.customizeUtsapi

import android.content.Intent
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA

val UniErrorSubject = "uts-api";

/**
 * Each startFloating call replaces this value. The lambda made there reads it only when invoked,
 * so results go to the most recent caller.
 */
var custCallback: UTSCallback? = null

var custJsonData: UTSJSONObject? = null
// 包含自定义错误信息的常量
val MyAPIErrors = Map<Number, String>(_uA(
  // 错误码 9010001
  _uA(9010001, "custom error mseeage1"),
  // 错误码 9010002
  _uA(9010002, "custom error mseeage2")
))

val myApiSync = fun(paramA: Boolean): MyApiResult {
	return MyApiResult(fieldA = 85, fieldB = paramA, fieldC = "some message")
}
/**
 * If paramA is true, success and then complete receive the same result. If it is false, fail and
 * then complete receive error 9010001, whose errMsg is looked up in MyAPIErrors.
 */
val myApi = fun(options: MyApiOptions){
	if(options.paramA){
		val result = MyApiResult(fieldA = 85, fieldB = true, fieldC = "some message");
		options.success?.invoke(result);
		options.complete?.invoke(result);
	}else{
		val impl = MyApiFailImpl(9010001);
		options.fail?.invoke(impl);
		options.complete?.invoke(impl);
	}
}


// 启动悬浮窗，success 用于接收回调结果
fun startFloating(jsonData: UTSJSONObject, success: UTSCallback) {
    custCallback = success
    custJsonData = jsonData

    // 获取当前的 Activity
    val activity = UTSAndroid.getUniActivity()

    // 创建一个启动 MainActivity 的 Intent
    val intent = Intent(activity, MainActivity::class.java)
	activity!!.startActivity(intent)
	CallbackUtils.createCallback({ res: String ->
	    custCallback?.invoke(res);
	});
	// MainActivity reads the "baseUrl" and "isBack" keys from this data through
	// CallbackUtils.getDataByKey.
	CallbackUtils.setData(jsonData);

}
fun initAudioStreamer(wsUrl:String): Unit{
	AudioStreamerManager.initAudioStreamer(wsUrl);
};
fun startStreaming(callback: (res:String)->Unit): Unit{
	AudioStreamerManager.startStreaming(fun(res: String){
		callback(res);
	})
	
};
fun stopStreaming(){
	AudioStreamerManager.stopStreaming()
};
fun checkPermission(permissionID:String): Boolean{
    return UTSAndroid.checkSystemPermissionGranted(UTSAndroid.getUniActivity()!!, _uA(permissionID))
};


fun myApiByJs(options: MyApiOptionsJSONObject){
	myApi(MyApiOptions(paramA = options.paramA, success = fun(res: MyApiResult){
			options.success?.invoke(res)
		}, fail = fun(res: MyApiFail){
			options.fail?.invoke(res)
		}, complete = fun(res: Any){
			options.complete?.invoke(res)
		}));
}

fun myApiSyncByJs(paramA: Boolean): MyApiResult {
	return myApiSync(paramA)
}
fun startFloatingByJs(jsonData: UTSJSONObject, success: UTSCallback){
	startFloating(jsonData, success)
}
fun initAudioStreamerByJs(wsUrl:String){
	initAudioStreamer(wsUrl)
}
fun startStreamingByJs(callback: UTSCallback): Unit{
	// 复用已有的 JS 回调包装，没有时创建一个
	val fn = callback.fnJS ?: run {
		callback.fnJS = fun(res: String){
			callback.invoke(res);
		}
		callback.fnJS
	}
	@Suppress("UNCHECKED_CAST")
	return startStreaming(fn as (res: String) -> Unit)
};
fun stopStreamingByJs(): Unit{
	return stopStreaming()
};
fun checkPermissionByJs(permissionID:String):Boolean{
	return checkPermission(permissionID)
}
