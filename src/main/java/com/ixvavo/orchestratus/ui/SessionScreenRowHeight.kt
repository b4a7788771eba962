package com.ixvavo.orchestratus.ui

// Records a stream row's measured height.
internal typealias SessionScreenRowHeight = RowHeightTracker
