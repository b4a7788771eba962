package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/** Диф файла плашки правки во весь экран; после записи (reloadKey) диф собирается заново. */
@Composable
internal fun SessionDiffDialog(
    plate: Plate.Call,
    onClose: () -> Unit,
    onLoadFileDiff: (String, List<String>, (FileDiff?, String) -> Unit) -> Unit,
    onWriteFile: (String, String, (String?) -> Unit) -> Unit,
) {
    val view = remember(plate) { mutableStateOf<FileDiff?>(null) }
    val loading = remember(plate) { mutableStateOf(true) }
    val error = remember(plate) { mutableStateOf("") }
    val saved = remember(plate) { mutableStateOf("") }
    val editing = remember(plate) { mutableStateOf(false) }
    val busy = remember(plate) { mutableStateOf(false) }
    val draft = remember(plate) { mutableStateOf("") }
    val reloadKey = remember(plate) { mutableStateOf(0) }
    LaunchedEffect(plate, reloadKey.value) {
        loading.value = true
        error.value = ""
        onLoadFileDiff(plate.path, plate.refs.map { it.callId }.filter { it.isNotEmpty() }) { diff, err ->
            view.value = diff
            error.value = err
            loading.value = false
        }
    }
    Dialog(onClose, DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxSize()) {
            FileDiffDialogContent(
                onClose,
                plate.path.substringAfterLast('/'),
                plate.path,
                view,
                onWriteFile,
                loading,
                error,
                saved,
                editing,
                busy,
                draft,
                reloadKey,
            )()
        }
    }
}
