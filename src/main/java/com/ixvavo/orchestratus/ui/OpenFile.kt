package com.ixvavo.orchestratus.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Открывает вики-страницу файла в браузере; без хоста ссылки нет, и ничего не происходит. */
internal fun openFile(state: UiState, context: Context, path: String) {
    if (wikiBase(state.wiki, state.address).isEmpty()) return
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(wikiPageUrl(state.wiki, state.address, path))))
}
