/*
 * Emits empty Preferences when given a Throwable, so collectors receive a value with no keys and
 * null lookups.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.promptAutoPrefs(error: Throwable) = emit(emptyPreferences())
