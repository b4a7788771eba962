/*
 * No-argument callback that runs the view model's closeSettings on each call.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class CloseSettingsRef(private val viewModel: OrchestratusViewModel) : () -> Unit {
    override fun invoke() = viewModel.closeSettings()
}
