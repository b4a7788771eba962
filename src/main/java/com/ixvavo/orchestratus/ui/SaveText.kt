package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.MutableState

// Writes LF text back to the file in the diff's line ending. On success edit mode ends, the done
// text is shown and the diff is reloaded; on failure the error is shown and edit mode stays as it was.
internal fun saveText(
    write: (String, String, (String?) -> Unit) -> Unit,
    path: String,
    view: MutableState<FileDiff?>,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    editing: MutableState<Boolean>,
    saved: MutableState<String>,
    reloadKey: MutableState<Int>,
    text: String,
    done: String,
) {
    busy.value = true
    error.value = ""
    saved.value = ""
    write(path, textInEol(text, view.value?.eol ?: "\n")) { err ->
        busy.value = false
        if (err == null) {
            editing.value = false
            saved.value = done
            reloadKey.value++
        } else {
            error.value = err
        }
    }
}
