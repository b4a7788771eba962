/*
 * Stores the captured Boolean under the prompt_auto key when run as a suspend edit on mutable
 * preferences.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

private class SavePromptAutoEdit(
    private val value: Boolean,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.Keys.promptAuto] = value
    }
}
