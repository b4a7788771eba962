/*
 * Stores the chat pattern number as an Int in mutable preferences.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChatPattern(value: Int) {
    set(SettingsStore.Keys.chatPattern, value)
}
