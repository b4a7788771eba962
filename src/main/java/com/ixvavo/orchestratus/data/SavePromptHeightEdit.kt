/*
 * Stores the captured Float under the prompt_height key when run as a suspend edit on mutable
 * preferences.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

private class SavePromptHeightEdit(
    private val value: Float,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.Keys.promptHeight] = value
    }
}
