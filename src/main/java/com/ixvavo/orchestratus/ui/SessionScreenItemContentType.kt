package com.ixvavo.orchestratus.ui

/** Тип содержимого строки ленты: у всех строк он одинаковый (null). */
internal class SessionScreenItemContentType(private val items: List<StreamItem>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
