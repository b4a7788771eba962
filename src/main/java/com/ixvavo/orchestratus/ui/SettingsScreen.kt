/*
 * Shows settings as a Scaffold with a back arrow and a tab row above one pane at a time. Every
 * value arrives as a parameter and every change goes out through its callback, so the only thing
 * the screen holds is the selected tab. Choice supplies the radio rows, Toggle the switch rows and
 * BackgroundPicker the horizontal strip of background previews.
 */
package com.ixvavo.orchestratus.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.ui.theme.darkThemes
import com.ixvavo.orchestratus.ui.theme.lightThemes

/** Settings in three tabs: send mode; light and dark themes; chat backgrounds, their mode and inversion. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun SettingsScreen(
    sendMode: String,
    onSendMode: (String) -> Unit,
    themeLight: Int,
    themeDark: Int,
    chatPatternLight: Int,
    chatPatternDark: Int,
    chatMode: Int,
    chatInvertLight: Boolean,
    chatInvertDark: Boolean,
    onThemeLight: (Int) -> Unit,
    onThemeDark: (Int) -> Unit,
    onChatPatternLight: (Int) -> Unit,
    onChatPatternDark: (Int) -> Unit,
    onChatMode: (Int) -> Unit,
    onChatInvertLight: (Boolean) -> Unit,
    onChatInvertDark: (Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // The system back gesture and the top-bar arrow both call onClose.
    BackHandler(onBack = onClose)
    // rememberSaveable keeps the chosen tab across configuration changes; the screen opens on
    // Other.
    var tab by rememberSaveable { mutableStateOf(SettingsTab.Other) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Настройки") },
                navigationIcon = { IconButton(onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") } },
            )
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // TabRow takes the selected index from the enum ordinal, and the tabs are built from
            // entries in declaration order, so the enum order is the tab order and the two indexes
            // always match.
            TabRow(tab.ordinal) {
                SettingsTab.entries.forEach { Tab(tab == it, { tab = it }, text = { Text(it.title) }) }
            }
            when (tab) {
                SettingsTab.Other -> Column(Modifier.padding(16.dp)) {
                    Text("Отправка во время хода", style = MaterialTheme.typography.titleSmall)
                    // A mode counts as selected only when sendMode equals its constant exactly; a
                    // value that matches none of the three leaves no radio selected.
                    listOf(SEND_MODE_QUEUE to "В очередь", SEND_MODE_STEER to "Подправить ход", SEND_MODE_ABORT to "Прервать ход")
                        .forEach { (mode, label) -> Choice(label, sendMode == mode) { onSendMode(mode) } }
                }
                SettingsTab.Themes -> LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                    item { Text("Светлая тема", style = MaterialTheme.typography.titleSmall) }
                    // Themes are matched by number, not by list position, so a row shows as
                    // selected only if themeLight or themeDark equals that theme's number.
                    items(lightThemes) { Choice(it.name, it.number == themeLight) { onThemeLight(it.number) } }
                    item { Text("Тёмная тема", style = MaterialTheme.typography.titleSmall) }
                    items(darkThemes) { Choice(it.name, it.number == themeDark) { onThemeDark(it.number) } }
                }
                SettingsTab.Backgrounds -> LazyColumn(Modifier.padding(horizontal = 16.dp)) {
                    item { Text("Фон в светлой теме", style = MaterialTheme.typography.titleSmall) }
                    // Each picker is bound to its own value and callback, so the light and dark
                    // backgrounds are chosen independently.
                    item { BackgroundPicker(chatPatternLight, onChatPatternLight) }
                    item { Text("Фон в тёмной теме", style = MaterialTheme.typography.titleSmall) }
                    item { BackgroundPicker(chatPatternDark, onChatPatternDark) }
                    item { Text("Режим фона", style = MaterialTheme.typography.titleSmall) }
                    // Each entry of backgroundModes is destructured into a mode and its label, and
                    // the mode is compared with chatMode.
                    items(backgroundModes) { (mode, label) -> Choice(label, chatMode == mode) { onChatMode(mode) } }
                    item { Toggle("Инвертировать в светлой теме", chatInvertLight, onChatInvertLight) }
                    item { Toggle("Инвертировать в тёмной теме", chatInvertDark, onChatInvertDark) }
                }
            }
        }
    }
}

/** One radio row. */
@Composable
private fun Choice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row and the radio button share one onClick, so a tap on either one selects the
    // option; tapping it again does not clear the selection.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick), verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected, onClick)
        Text(label, Modifier.padding(start = 8.dp))
    }
}

@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Only the Switch reacts to taps; the label beside it is not clickable.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/** The chat backgrounds as preview images in a row; the chosen one is outlined. */
@Composable
private fun BackgroundPicker(selected: Int, onSelect: (Int) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items(chatBackgrounds) { spec ->
            val outline = if (spec.id == selected) MaterialTheme.colorScheme.primary else Color.Transparent
            Box(Modifier.size(56.dp).border(3.dp, outline).clickable { onSelect(spec.id) }.padding(4.dp)) {
                // Copying preview into a local lets the null check apply to the value passed to
                // painterResource; backgrounds without a preview show their name as text.
                val preview = spec.preview
                if (preview != null) Image(painterResource(preview), spec.name, Modifier.fillMaxSize())
                else Text(spec.name, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
