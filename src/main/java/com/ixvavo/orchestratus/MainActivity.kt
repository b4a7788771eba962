package com.ixvavo.orchestratus

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import com.ixvavo.orchestratus.ui.OrchestratusViewModel
import com.ixvavo.orchestratus.ui.theme.OrchestratusTheme
import dagger.hilt.android.AndroidEntryPoint

/** The one activity: the view model from Hilt, its state drawn by MainActivityContent in the chosen themes. */
@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    private val viewModel: OrchestratusViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val state = viewModel.state.collectAsState()
            OrchestratusTheme(state.value.themeLight, state.value.themeDark) {
                MainActivityContent(state, viewModel)
            }
        }
    }
}
