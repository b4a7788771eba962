/*
 * Emits empty Preferences for the given Throwable, so each key looked up in that value returns
 * null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.readPrefs(exception: Throwable) = emit(emptyPreferences())
