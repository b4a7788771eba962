/*
 * Writes the given group names into the group_order preference as one JSON array string, when run
 * as a DataStore edit.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONArray

private class SaveGroupOrderEdit(
    private val names: List<String>,
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[SettingsStore.Keys.groupOrder] = JSONArray(names).toString()
    }
}
