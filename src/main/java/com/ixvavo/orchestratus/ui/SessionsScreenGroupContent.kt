/*
 * Draws one group header on a surface-variant background. It holds no state of its own: each
 * button either calls a callback with the group name or writes createInGroup. index and groups
 * only decide whether the move buttons are enabled.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.data.SessionRow

// Шапка группы: имя и число сессий, свернуть/развернуть, сдвиг среди групп, новая сессия в группе.
@Composable
internal fun SessionsScreenGroupContent(
    group: String,
    rows: List<SessionRow>,
    collapsed: Boolean,
    index: Int,
    groups: List<Pair<String, List<SessionRow>>>,
    onToggleGroup: (String) -> Unit,
    onMoveGroup: (String, Int) -> Unit,
    createInGroup: MutableState<String?>,
) {
    Row(
        Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant).padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty group name is shown as "Без группы", and the count is rows.size, so a group
        // with three sessions reads "name (3)".
        Text(
            "${group.ifEmpty { "Без группы" }} (${rows.size})",
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The arrow points right while collapsed and down while expanded; the caller does the
        // actual toggle, keyed by group name.
        IconButton({ onToggleGroup(group) }) {
            if (collapsed) Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, "Развернуть")
            else Icon(Icons.Filled.KeyboardArrowDown, "Свернуть")
        }
        // The delta is the direction. With three groups, index 0 cannot move up (-1), and index 2,
        // which equals lastIndex, cannot move down (+1).
        IconButton({ onMoveGroup(group, -1) }, enabled = index > 0) { Icon(Icons.Filled.KeyboardArrowUp, "Группу выше") }
        IconButton({ onMoveGroup(group, 1) }, enabled = index < groups.lastIndex) {
            Icon(Icons.Filled.KeyboardArrowDown, "Группу ниже")
        }
        // Opens the create dialog in SessionsScreen with this group preset; for the unnamed group
        // this writes an empty string, the same as the top-bar button.
        IconButton({ createInGroup.value = group }) { Icon(Icons.Filled.Add, "Новая сессия в группе") }
    }
}
