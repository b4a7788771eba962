/*
 * Answers a Throwable by emitting empty Preferences, in which any key lookup returns null because
 * nothing is stored.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.groupOrderPrefs(error: Throwable) = emit(emptyPreferences())
