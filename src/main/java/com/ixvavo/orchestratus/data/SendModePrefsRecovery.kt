package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

// Falls back to empty preferences when reading the store fails.
private class SendModePrefsRecovery : suspend (FlowCollector<Preferences>, Throwable) -> Unit {
    /**
     * Any failure cause yields one empty Preferences, so every key reads as unset.
     */
    override suspend fun invoke(collector: FlowCollector<Preferences>, cause: Throwable) {
        collector.emit(emptyPreferences())
    }
}
