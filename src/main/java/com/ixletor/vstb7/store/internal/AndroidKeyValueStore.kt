/*
 * Stores and reads keyed primitives and string sets through a single SharedPreferences instance.
 * The companion factory checks for an Application and a non-empty name, then opens a private
 * preferences file under that name. Each write, removal or clear commits its own editor with
 * apply, and reads hand the fallback straight to SharedPreferences.
 */
package com.ixletor.vstb7.store.internal

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import com.ixletor.vstb7.store.KeyValueStore

/**
 * Android implementation of the [KeyValueStore].
 *
 * This implementation takes an Application [SharedPreferences] and specifies a file name to store
 * the preferences in.
 *
 */
internal class AndroidKeyValueStore (
    private val sharedPreferences: SharedPreferences
): KeyValueStore {

    /**
     * A fresh editor per call means every put, remove or clear is a separate transaction, and
     * apply returns without waiting for the disk write.
     */
    private inline fun applyTransaction(editBlock: SharedPreferences.Editor.() -> Unit) {
        val editor = sharedPreferences.edit()
        editBlock(editor)
        editor.apply()
    }

    override fun putString(key: String, value: String) =
        applyTransaction { putString(key, value) }

    override fun putBoolean(key: String, value: Boolean) =
        applyTransaction { putBoolean(key, value) }

    override fun putInt(key: String, value: Int) =
        applyTransaction { putInt(key, value) }

    override fun putFloat(key: String, value: Float) =
        applyTransaction { putFloat(key, value) }

    override fun putLong(key: String, value: Long) =
        applyTransaction { putLong(key, value) }

    /**
     * With a non-null fallback, a missing key yields the fallback, so the assertion expects a
     * String here.
     */
    override fun getString(key: String, fallbackValue: String) =
        sharedPreferences.getString(key, fallbackValue)!!

    override fun getBoolean(key: String, fallbackValue: Boolean) =
        sharedPreferences.getBoolean(key, fallbackValue)

    override fun getInt(key: String, fallbackValue: Int) =
        sharedPreferences.getInt(key, fallbackValue)

    override fun getFloat(key: String, fallbackValue: Float) =
        sharedPreferences.getFloat(key, fallbackValue)

    override fun getLong(key: String, fallbackValue: Long) =
        sharedPreferences.getLong(key, fallbackValue)

    override fun remove(key: String) =
        applyTransaction { remove(key) }

    override fun clear() =
        applyTransaction { clear() }

    override fun putStringSet(key: String, value: Set<String>) =
        applyTransaction { putStringSet(key, value) }

    override fun getStringSet(key: String, fallbackValue: Set<String>) =
        sharedPreferences.getStringSet(key, fallbackValue)!!

    companion object: KeyValueStore.Factory {

        const val invalidStoreNameMsg = "storeName cannot be empty"
        const val invalidAppContextMsg = "Android Application Context must be passed"

        /**
         * MODE_PRIVATE keeps the file to this app; asking again with the same name gives the same
         * preferences.
         */
        private fun androidPreferencesForName (applicationContext: Application, storeName: String): SharedPreferences =
            applicationContext.getSharedPreferences(storeName, Context.MODE_PRIVATE)

        @JvmStatic
        override fun keyValueStoreFor(applicationContext: Any?, storeName: String): KeyValueStore {
            // A null or non-Application context fails here with IllegalArgumentException; passing
            // the check smart-casts it for the lookup below.
            require(applicationContext is Application) { invalidAppContextMsg }
            // Only an empty name is rejected; a name of just spaces still passes.
            require(storeName.length > 0) { invalidStoreNameMsg }
            return AndroidKeyValueStore(androidPreferencesForName(applicationContext, storeName))
        }
    }
}
