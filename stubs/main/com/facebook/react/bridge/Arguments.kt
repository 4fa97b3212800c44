// Stands in for the React Native runtime, whose JS engine and renderer are native Android libraries
// that cannot load on the JVM: only the members the app calls, doing the plain work React Native
// does for it.
package com.facebook.react.bridge

interface ReadableMap {
    fun getString(name: String): String?
}

interface WritableMap : ReadableMap {
    fun putString(key: String, value: String?)
}

interface ReadableArray {
    fun size(): Int

    fun getString(index: Int): String?
}

interface WritableArray : ReadableArray {
    fun pushString(value: String?)
}

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = object : WritableMap {
        private val values = LinkedHashMap<String, Any?>()

        override fun putString(key: String, value: String?) {
            values[key] = value
        }

        override fun getString(name: String): String? = values[name] as String?

        override fun toString(): String = values.toString()
    }

    @JvmStatic
    fun createArray(): WritableArray = object : WritableArray {
        private val values = ArrayList<Any?>()

        override fun pushString(value: String?) {
            values += value
        }

        override fun size(): Int = values.size

        override fun getString(index: Int): String? = values[index] as String?

        override fun toString(): String = values.toString()
    }
}
