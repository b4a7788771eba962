/*
 * Copies the favoritesUp, showArchive and showTime flags from Filters into their own Boolean
 * preference keys.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveFilters(filters: Filters) {
    set(SettingsStore.Keys.favoritesUp, filters.favoritesUp)
    set(SettingsStore.Keys.showArchive, filters.showArchive)
    set(SettingsStore.Keys.showTime, filters.showTime)
}
