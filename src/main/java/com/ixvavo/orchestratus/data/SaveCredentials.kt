/*
 * Writes address, token and rules as three separate string preferences, replacing any earlier
 * values.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveCredentials(address: String, token: String, rules: String) {
    set(SettingsStore.Keys.address, address)
    set(SettingsStore.Keys.token, token)
    set(SettingsStore.Keys.rules, rules)
}
