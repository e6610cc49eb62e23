package uts.sdk.modules.customizeUtsapi

import io.dcloud.uniapp.UniError

// MyApiFailImpl 类继承 UniError 并实现 MyApiFail 接口
open class MyApiFailImpl(
    errCode: Number
) : UniError(), MyApiFail {
    // 构造函数，初始化实例变量
    init {
        // A code absent from MyAPIErrors yields an empty errMsg, never null.
        this.errSubject = UniErrorSubject;
        this.errCode = errCode;
        // 根据 errCode 从 MyAPIErrors 映射表中获取对应的错误信息
        this.errMsg = MyAPIErrors.get(errCode) ?: "";
    }
}
