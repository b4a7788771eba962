/*
 * No-argument callback that calls the view model's toggleUserOnly each time it runs.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ToggleUserOnlyRef(private val viewModel: OrchestratusViewModel) : () -> Unit {
    override fun invoke() = viewModel.toggleUserOnly()
}
