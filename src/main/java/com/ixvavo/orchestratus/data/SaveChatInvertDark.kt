/*
 * Stores the dark-theme invert flag as a Boolean in mutable preferences.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChatInvertDark(value: Boolean) {
    set(SettingsStore.Keys.chatInvertDark, value)
}
