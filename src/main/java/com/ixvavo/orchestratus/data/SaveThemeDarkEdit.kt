/*
 * Writes the captured Int preset index to the theme_dark key when run as a preferences edit.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

private class SaveThemeDarkEdit(
    private val value: Int,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.Keys.themeDark] = value
    }
}
