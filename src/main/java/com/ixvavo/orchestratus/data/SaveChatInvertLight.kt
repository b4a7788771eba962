/*
 * Stores the light-theme invert flag as a Boolean in mutable preferences.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChatInvertLight(value: Boolean) {
    set(SettingsStore.Keys.chatInvertLight, value)
}
