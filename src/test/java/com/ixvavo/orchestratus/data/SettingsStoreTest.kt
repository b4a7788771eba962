/*
 * Seeds the preferences file through a separate DataStore, with an invert flag under chat_invert
 * and a cut-off JSON list under group_order. That DataStore's scope is cancelled and joined before
 * SettingsStore is built, so two DataStores are never active on one file at once. The test then
 * checks fallbacks for bad values and round trips of each setting.
 */
package com.ixvavo.orchestratus.data

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One method on purpose: the store's DataStore is a per-process singleton bound to the first
 * context, so the file is seeded (as an older app version would have left it) before first use.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    @Test fun fallbacksAndRoundTrips() = runBlocking {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val job = Job()
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + job)) {
            context.preferencesDataStoreFile("orchestratus")
        }.edit {
            it[booleanPreferencesKey("chat_invert")] = true
            it[stringPreferencesKey("group_order")] = "[\"a\","
        }
        job.cancel()
        job.join()

        val store = SettingsStore(context)
        store.saveSendMode("bogus")
        // An unknown send mode reads back as steer; one with surrounding spaces is trimmed.
        assertEquals("steer", store.sendMode())
        store.saveSendMode(" queue ")
        assertEquals("queue", store.sendMode())

        // The pattern save sets both backgrounds to 5; the light-only save afterwards changes only
        // light.
        store.saveChatPattern(5)
        assertEquals(5, store.chatBackgroundLight())
        store.saveChatBackgroundLight(2)
        assertEquals(2, store.chatBackgroundLight())
        assertEquals(5, store.chatBackgroundDark())

        // The seeded chat_invert value comes back as the dark-theme flag only.
        assertTrue(store.chatInvertDark())
        assertFalse(store.chatInvertLight())
        store.saveChatInvertDark(false)
        assertFalse(store.chatInvertDark())

        // A client id is generated once, persisted, and read back unchanged by a second store.
        val id = store.read().clientId
        assertTrue(id.isNotEmpty())
        assertEquals(id, SettingsStore(context).read().clientId)

        store.saveCollapsedGroups(setOf("Work", "Home"))
        assertEquals(setOf("Work", "Home"), store.collapsedGroups())
        store.saveCollapsedGroups(emptySet())
        assertEquals(emptySet<String>(), store.collapsedGroups())

        // The cut-off JSON seeded for the group order reads back as an empty list.
        assertEquals(emptyList<String>(), store.groupOrder())
        store.saveGroupOrder(listOf("b", "a"))
        assertEquals(listOf("b", "a"), store.groupOrder())
    }
}
