/*
 * Stores the chat pattern mode number as an Int in mutable preferences.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChatPatternMode(value: Int) {
    set(SettingsStore.Keys.chatPatternMode, value)
}
