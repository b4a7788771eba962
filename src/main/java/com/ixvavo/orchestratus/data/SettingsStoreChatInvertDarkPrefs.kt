/*
 * Answers a Throwable by emitting empty Preferences, so every key looked up in that emission
 * returns null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.chatInvertDarkPrefs(error: Throwable) = emit(emptyPreferences())
