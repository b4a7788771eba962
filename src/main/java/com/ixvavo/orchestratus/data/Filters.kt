package com.ixvavo.orchestratus.data

/** Filter toggles:
 *  - `favoritesUp`: favourites at the top.
 *  - `showArchive`: include archive entries.
 *  - `showTime`:    show the time alongside each date. */
data class Filters(
    val favoritesUp: Boolean = false,
    val showArchive: Boolean = false,
    val showTime: Boolean = true,
)
