// Stand-in for the uni-app runtime's error types (io.dcloud.uniapp): the fields the plug-in sets and reads.
package io.dcloud.uniapp

interface IUniError {
    val errSubject: String
    val errCode: Number
    val errMsg: String
}

open class UniError : IUniError {
    override var errSubject: String = ""
    override var errCode: Number = 0
    override var errMsg: String = ""
}
