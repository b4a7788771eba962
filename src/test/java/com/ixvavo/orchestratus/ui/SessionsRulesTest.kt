/*
 * Checks the session list's pure rules on five fixed rows: which rows visibleRows keeps for a
 * UiState and in what order, and how grouped orders groups by a saved list of names.
 */
package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.SessionRow
import org.junit.Assert.assertEquals
import org.junit.Test

/** The list's pure rules: which rows show, in what order, under which groups. */
class SessionsRulesTest {
    private fun row(id: String, title: String = id, group: String = "", fav: Boolean = false, archived: Boolean = false) =
        SessionRow(id = id, title = title, group = group, isFavorited = fav, archived = archived)

    /**
     * Row 4 is the only archived row and is also a favourite, so it shows only with showArchive;
     * rows 2 and 3 are the other favourites.
     */
    private val rows = listOf(
        row("1", "Сборка APK"), row("2", "сборка сервера", fav = true), row("3", "Тесты", fav = true),
        row("4", "Старая сборка", archived = true, fav = true), row("5", "Заметки"),
    )

    private fun ids(s: UiState) = visibleRows(s).map { it.id }

    @Test fun visibleRowsSearchArchiveAndFavouritesFirst() {
        assertEquals(listOf("1", "2", "3", "5"), ids(UiState(rows = rows)))
        // The query is trimmed and matched without case, so "  СБОРКА " finds rows 1 and 2, while
        // the archived "Старая сборка" stays hidden.
        assertEquals(listOf("1", "2"), ids(UiState(rows = rows, search = "  СБОРКА ")))
        assertEquals(listOf("1", "2", "4"), ids(UiState(rows = rows, search = "сборк", showArchive = true)))
        // Favourites first, each part keeping the bridge's order.
        assertEquals(listOf("2", "3", "4", "1", "5"), ids(UiState(rows = rows, showArchive = true, favoritesUp = true)))
    }

    @Test fun groupedSavedOrderFirstThenTheRestUnknownNamesSkipped() {
        val list = listOf(row("1", group = "Б"), row("2"), row("3", group = "В"), row("4", group = "А"), row("5", group = "Б"))
        val got = grouped(list, listOf("А", "Нет такой", "Б"))
        // Saved names come first, and "Нет такой", which no row has, is skipped; the other groups
        // follow in order of first appearance, the empty group included.
        assertEquals(listOf("А", "Б", "", "В"), got.map { it.first })
        assertEquals(listOf("1", "5"), got[1].second.map { it.id })
        assertEquals(listOf("Б", "", "В", "А"), grouped(list, emptyList()).map { it.first })
    }
}
