/*
 * Responds to a Throwable with an empty Preferences emission, so each key read from it returns
 * null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.promptHeightPrefs(error: Throwable) = emit(emptyPreferences())
