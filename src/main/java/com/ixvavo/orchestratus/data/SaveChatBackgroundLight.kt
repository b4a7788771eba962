/*
 * Writes the light chat background value into mutable preferences under its key.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveChatBackgroundLight(value: Int) {
    set(SettingsStore.Keys.chatBackgroundLight, value)
}
