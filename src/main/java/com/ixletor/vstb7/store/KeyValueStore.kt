package com.ixletor.vstb7.store

/**
 * A persistent store of values by key. A getter returns its fallback for a missing key.
 */
interface KeyValueStore : DataStore {
    fun putString(key: String, value: String)
    fun putBoolean(key: String, value: Boolean)
    fun putInt(key: String, value: Int)
    fun putFloat(key: String, value: Float)
    fun putLong(key: String, value: Long)
    fun putStringSet(key: String, value: Set<String>)
    fun getString(key: String, fallbackValue: String): String
    fun getBoolean(key: String, fallbackValue: Boolean): Boolean
    fun getInt(key: String, fallbackValue: Int): Int
    fun getFloat(key: String, fallbackValue: Float): Float
    fun getLong(key: String, fallbackValue: Long): Long
    fun getStringSet(key: String, fallbackValue: Set<String>): Set<String>
    fun remove(key: String)
    fun clear()

    /**
     * Makes the [KeyValueStore] named [storeName] for a platform context.
     */
    interface Factory {
        fun keyValueStoreFor(applicationContext: Any?, storeName: String): KeyValueStore
    }
}
