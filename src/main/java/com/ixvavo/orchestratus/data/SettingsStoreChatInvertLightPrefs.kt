/*
 * Emits empty Preferences when handed a Throwable, so downstream key lookups on that value all
 * yield null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.chatInvertLightPrefs(error: Throwable) = emit(emptyPreferences())
