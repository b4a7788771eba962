/*
 * A (Float) -> Unit function object that passes each height value unchanged to the view model's
 * updatePromptHeight.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdatePromptHeightFunction(
    private val viewModel: OrchestratusViewModel,
) : (Float) -> Unit {
    override fun invoke(height: Float) {
        viewModel.updatePromptHeight(height)
    }
}
