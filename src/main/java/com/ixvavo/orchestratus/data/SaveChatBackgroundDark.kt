/*
 * Writes the dark chat background value into mutable preferences under its key.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChatBackgroundDark(value: Int) {
    set(SettingsStore.Keys.chatBackgroundDark, value)
}
