/*
 * A (String) -> Unit function object that passes each text string unchanged to the view model's
 * updateDraft.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateDraftFunction(
    private val viewModel: OrchestratusViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateDraft(text)
    }
}
