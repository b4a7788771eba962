package com.ixvavo.orchestratus.ui

/** A hit's start offset and its vertical position on screen. */
private data class HitAnchor(val start: Int, val y: Int)
