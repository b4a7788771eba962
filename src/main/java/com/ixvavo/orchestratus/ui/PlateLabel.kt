package com.ixvavo.orchestratus.ui

/** Подпись плашки: инструмент и его цель, «мысли» или сводка хода. */
internal fun plateLabel(plate: Plate): String = when (plate) {
    is Plate.Call -> listOf(plate.tool, plate.detail.ifEmpty { plate.path.substringAfterLast('/') })
        .filter { it.isNotEmpty() }
        .joinToString(" ")
    is Plate.Thinking -> "мысли"
    is Plate.Summary -> "вызовов: ${plate.calls}, мыслей: ${plate.thinking}"
}
