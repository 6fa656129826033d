/*
 * Checks the key-value store that FoundationFactory's default platform factory hands out by name.
 * Values written through one store are read back through another of the same name, then removed
 * one by one or cleared. The factory refuses a context other than the application's and an empty
 * name.
 */
package com.ixletor.vstb7.store

import android.app.Activity
import com.ixletor.vstb7.FoundationFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyValueStoreTest {

    private val factory = FoundationFactory.defaultPlatformFactory()

    @Test
    fun storesValuesByKeyUntilRemoved() {
        val application = RuntimeEnvironment.getApplication()
        // Writes a string, a long and a string set, each under its own key.
        factory.keyValueStoreFor("tokens", application).apply {
            putString("access", "abc")
            putLong("expiry", 42L)
            putStringSet("ids", setOf("a", "b"))
        }
        // A second store of the same name reads the same preferences.
        val store = factory.keyValueStoreFor("tokens", application)
        assertEquals("abc", store.getString("access", ""))
        assertEquals(42L, store.getLong("expiry", -1L))
        assertEquals(setOf("a", "b"), store.getStringSet("ids", emptySet()))

        // After remove, only that key falls back to its default. clear then drops the rest, so
        // expiry reads -1.
        store.remove("access")
        assertEquals("none", store.getString("access", "none"))
        store.clear()
        assertEquals(-1L, store.getLong("expiry", -1L))
    }

    @Test
    fun needsTheApplicationContextAndAName() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // An activity is refused even though it is a Context; only the application context is
        // accepted. An empty name is refused as well.
        assertThrows(IllegalArgumentException::class.java) { factory.keyValueStoreFor("tokens", activity) }
        assertThrows(IllegalArgumentException::class.java) { factory.keyValueStoreFor("", RuntimeEnvironment.getApplication()) }
    }
}
