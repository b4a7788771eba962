package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.theme.appColors

// Строка сессии: метки, название, время и статус; тап открывает, меню «Действия» — остальное.
@Composable
internal fun SessionRowView(
    row: SessionRow,
    showTime: Boolean,
    hasDraft: Boolean,
    onOpen: () -> Unit,
    onFavorite: () -> Unit,
    onArchive: () -> Unit,
    onMarkUnread: () -> Unit,
    onRelease: () -> Unit,
    onMove: () -> Unit,
    onRename: () -> Unit,
) {
    val colors = appColors()
    val mark = Modifier.size(16.dp)
    var menu by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f).padding(vertical = 6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    row.isMine -> Icon(Icons.Filled.Person, "Моя сессия", mark, tint = colors.holderMine)
                    row.holder == "remote-selected" -> Icon(Icons.Filled.Person, "Открыта на другом устройстве", mark, tint = colors.holderOther)
                    row.holder == "foreign" -> Icon(Icons.Filled.Person, "Занята другим клиентом", mark, tint = colors.holderForeign)
                }
                if (row.isRunning) Icon(Icons.Filled.PlayArrow, "Выполняется", mark, tint = colors.holderRunning)
                if (row.isFavorited) Icon(Icons.Filled.Star, "Избранная", mark, tint = colors.holderStar)
                if (row.unread) Icon(Icons.Filled.Email, "Непрочитанная", mark, tint = colors.holderUnread)
                if (hasDraft) Icon(Icons.Filled.Edit, "Черновик", mark, tint = colors.holderTurn)
                Text(
                    row.title,
                    Modifier.weight(1f),
                    fontWeight = if (row.unread) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                if (showTime) {
                    Text(sessionTimeText(row.updatedAt), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
            if (row.status.isNotEmpty()) {
                Text(
                    row.status,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Filled.MoreVert, "Действия") }
            DropdownMenu(menu, { menu = false }) {
                listOf(
                    (if (row.isFavorited) "Убрать из избранного" else "В избранное") to onFavorite,
                    (if (row.archived) "Вернуть из архива" else "В архив") to onArchive,
                    "Отметить непрочитанной" to onMarkUnread,
                    "Освободить" to onRelease,
                    "Переместить" to onMove,
                    "Переименовать" to onRename,
                ).forEach { (label, action) ->
                    DropdownMenuItem({ Text(label) }, { menu = false; action() })
                }
            }
        }
    }
}
