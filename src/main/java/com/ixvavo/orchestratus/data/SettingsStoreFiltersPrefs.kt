/*
 * Emits one empty Preferences for the given Throwable, so every key requested from that emission
 * comes back null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.filtersPrefs(error: Throwable) = emit(emptyPreferences())
