/*
 * Stores the given id under SettingsStore.Keys.clientId, replacing any value already held there.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun MutablePreferences.saveClientId(id: String) = set(SettingsStore.Keys.clientId, id)
