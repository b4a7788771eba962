package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

// Group names are stored as one newline-separated string.
internal fun MutablePreferences.saveCollapsedGroups(names: Set<String>) {
    set(SettingsStore.Keys.collapsedGroups, names.joinToString("\n"))
}
