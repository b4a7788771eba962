package com.ixvavo.orchestratus.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.preferencesDataStore
import androidx.datastore.preferences.core.Preferences

/**
 * The delegate gives one shared store; two stores on this file fail.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "orchestratus")
