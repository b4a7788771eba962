package com.ixvavo.orchestratus.ui

private enum class SettingsTab(val title: String) { Other(""), Themes(""), Backgrounds("") }
