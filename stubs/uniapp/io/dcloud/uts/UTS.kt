// Stand-in for the uni-app runtime's UTS types (io.dcloud.uts), which no registry serves: only the
// members that the plug-in calls, and set() on UTSJSONObject for the host.
package io.dcloud.uts

import org.json.JSONArray
import org.json.JSONObject

object console {
    fun log(vararg args: Any?) = println(args.joinToString(" "))
}

open class UTSObject

annotation class JsonNotNull

open class UTSArray<T> : ArrayList<T>()

fun <T> utsArrayOf(vararg items: T): UTSArray<T> = UTSArray<T>().apply { addAll(items) }

fun <T> _uA(vararg items: T): UTSArray<T> = utsArrayOf(*items)

/** A JS Map, built from [key, value] pairs. */
open class Map<K, V>(pairs: UTSArray<*>) {
    private val entries = LinkedHashMap<K, V>()

    init {
        @Suppress("UNCHECKED_CAST")
        for (pair in pairs) {
            pair as List<*>
            entries[pair[0] as K] = pair[1] as V
        }
    }

    fun get(key: K): V? = entries[key]
}

/** A JS object: keys in the order they were set. */
open class UTSJSONObject {
    internal val fields = LinkedHashMap<String, Any?>()

    operator fun get(key: String): Any? = fields[key]

    operator fun set(key: String, value: Any?) {
        fields[key] = value
    }
}

/** A JS function handed to the plug-in; fnJS caches its Kotlin wrapper. */
abstract class UTSCallback {
    var fnJS: Any? = null

    abstract fun invoke(vararg args: Any?): Any?
}

object JSON {
    fun stringify(value: Any?): String = toJson(value).toString()

    private fun toJson(value: Any?): Any? = when (value) {
        is UTSJSONObject -> JSONObject().apply { value.fields.forEach { (key, field) -> put(key, toJson(field)) } }
        is List<*> -> JSONArray().apply { value.forEach { put(toJson(it)) } }
        null -> JSONObject.NULL
        else -> value
    }
}
