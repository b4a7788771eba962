/*
 * Answers a Throwable with one empty Preferences emission, in which no key is present and every
 * lookup returns null.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector

internal suspend fun FlowCollector<Preferences>.collapsedGroupsPrefs(error: Throwable) = emit(emptyPreferences())
