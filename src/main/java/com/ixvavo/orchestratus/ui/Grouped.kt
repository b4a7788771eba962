package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.SessionRow

/** Группы в сохранённом порядке, затем остальные в порядке появления; "" — строки без группы. */
internal fun grouped(rows: List<SessionRow>, groupOrder: List<String>): List<Pair<String, List<SessionRow>>> {
    val byGroup = rows.groupBy { it.group }
    return (groupOrder.filter { it in byGroup } + byGroup.keys).distinct().map { it to byGroup.getValue(it) }
}
