/*
 * Writes the captured string to send_mode as is; SettingsStore.sendMode later rejects values
 * outside the known modes.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

private class SaveSendModeEdit(
    private val value: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.Keys.sendMode] = value
    }
}
