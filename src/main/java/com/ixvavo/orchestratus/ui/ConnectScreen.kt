package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/** Pairing form: bridge address, token and rules name, and a connect button disabled while connecting. */
@Composable
internal fun ConnectScreen(
    address: String,
    token: String,
    rules: String,
    version: String,
    connecting: Boolean,
    connectError: String,
    onAddress: (String) -> Unit,
    onToken: (String) -> Unit,
    onRules: (String) -> Unit,
    onConnect: () -> Unit,
) {
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Подключение к мосту", style = MaterialTheme.typography.headlineSmall)
            OutlinedTextField(address, onAddress, Modifier.fillMaxWidth(), label = { Text("Адрес моста") }, singleLine = true)
            OutlinedTextField(
                token, onToken, Modifier.fillMaxWidth(), label = { Text("Токен пары") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            OutlinedTextField(rules, onRules, Modifier.fillMaxWidth(), label = { Text("Правила") }, singleLine = true)
            Button(onConnect, Modifier.fillMaxWidth(), enabled = !connecting) {
                Text(if (connecting) "Подключение…" else "Подключиться")
            }
            if (connectError.isNotEmpty()) Text(connectError, color = MaterialTheme.colorScheme.error)
            Text("Версия $version", style = MaterialTheme.typography.bodySmall)
        }
    }
}
