/*
 * Emits empty Preferences for the given Throwable, so a reader of that value finds no stored keys
 * at all.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.draftPrefs(error: Throwable) = emit(emptyPreferences())
