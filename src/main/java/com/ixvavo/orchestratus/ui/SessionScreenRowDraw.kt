package com.ixvavo.orchestratus.ui

// Draws the delete-mode mark over a stream row.
internal typealias SessionScreenRowDraw = MarkHighlightDraw
