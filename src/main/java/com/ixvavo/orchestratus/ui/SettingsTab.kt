/*
 * Declares the settings tabs, each carrying a title string.
 */
package com.ixvavo.orchestratus.ui

internal enum class SettingsTab(val title: String) { Other(""), Themes(""), Backgrounds("") }
