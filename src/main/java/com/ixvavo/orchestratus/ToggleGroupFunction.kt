/*
 * A (String) -> Unit function object that passes each group name unchanged to the view model's
 * toggleGroup.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ToggleGroupFunction(
    private val viewModel: OrchestratusViewModel,
) : (String) -> Unit {
    override fun invoke(group: String) {
        viewModel.toggleGroup(group)
    }
}
