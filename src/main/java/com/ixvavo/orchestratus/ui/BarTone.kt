package com.ixvavo.orchestratus.ui

/** Colour role of a chat bar. */
enum class BarTone { Restored, Lost, Broken, Message }
