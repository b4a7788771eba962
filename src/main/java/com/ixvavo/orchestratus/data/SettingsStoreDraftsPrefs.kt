/*
 * Responds to a Throwable by emitting empty Preferences, leaving every key absent, so lookups on
 * it return null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.draftsPrefs(error: Throwable) = emit(emptyPreferences())
