/*
 * Writes the captured wiki address string to the wiki_address key when run as a preferences edit.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

private class SaveWikiEdit(
    private val wiki: String,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.Keys.wiki] = wiki
    }
}
