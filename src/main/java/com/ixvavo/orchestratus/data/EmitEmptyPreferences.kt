package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

// Falls back to empty preferences when reading the store fails.
internal suspend fun FlowCollector<Preferences>.emitEmptyPreferences(error: Throwable) {
    // Emitting empty preferences means every read falls back to its default value.
    emit(emptyPreferences())
}
