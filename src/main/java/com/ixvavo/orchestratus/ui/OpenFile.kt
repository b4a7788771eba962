package com.ixvavo.orchestratus.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Открывает вики-страницу файла в браузере; без хоста ссылки нет, и ничего не происходит. */
internal fun openFile(state: UiState, context: Context, path: String) {
    if (wikiBase(state.wiki, state.address).isEmpty()) return
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(wikiPageUrl(state.wiki, state.address, path)))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Без браузера на телефоне startActivity бросает ActivityNotFoundException.
    runCatching { context.startActivity(intent) }
}
