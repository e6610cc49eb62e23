/*
 * Holds a process-wide String callback and a UTSJSONObject in mutable fields, so separate call
 * sites can share them. Setting either field replaces the old value, and no access here is
 * synchronized.
 */
package uts.sdk.modules.customizeUtsapi

import io.dcloud.uts.UTSJSONObject

object CallbackUtils {
    var callbackFun: ((res:String) -> Unit)? = null;  // websocket 对应的回调函数

    var jsonData:UTSJSONObject? = null; // 当前录音的 数据


    public fun createCallback(callback:(res:String) -> Unit) {
        // 保存传入的能接收String的回调函数
        callbackFun = callback;
    }

    /**
     * Does nothing until createCallback has stored a function.
     */
    fun doCallback (res:String) {
        if (callbackFun != null) {
            callbackFun?.invoke(res);
        }

    }

    /**
     * 设置数据
     */
    public fun setData(res:UTSJSONObject){
        jsonData = res;
    }

    /**
     * 获取录音数据
     */
    public fun getData():UTSJSONObject?{
        return jsonData;
    }

    /**
     * Returns null when no data has been set.
     */
    public fun getDataByKey(key:String):Any? {
        // 因为 jsonData 可能为null，所以使用 ?. 操作符
        return jsonData?.get(key);
    }

}
