/*
 * Keeps a draft string under a key the caller chooses.
 */
package com.ixvavo.orchestratus.data

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

internal fun MutablePreferences.saveDraft(text: String, key: Preferences.Key<String>) {
    // An empty text removes the key instead of storing an empty string.
    if (text.isEmpty()) remove(key) else set(key, text)
}
