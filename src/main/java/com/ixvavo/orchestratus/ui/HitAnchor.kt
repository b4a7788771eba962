package com.ixvavo.orchestratus.ui

/** A hit's start offset and its vertical position on screen. */
internal data class HitAnchor(val start: Int, val y: Int)
