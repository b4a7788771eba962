package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.SessionRow

/** Строки списка после поиска и фильтров; сортировка устойчивая, избранные вверх только по флагу. */
internal fun visibleRows(state: UiState): List<SessionRow> {
    val query = state.search.trim()
    val rows = state.rows.filter { (state.showArchive || !it.archived) && it.title.contains(query, ignoreCase = true) }
    return if (state.favoritesUp) rows.sortedByDescending { it.isFavorited } else rows
}
