/*
 * An (Int) -> Unit function object that passes each caret value unchanged to the view model's
 * updateDraftCaret.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateDraftCaretFunction(
    private val viewModel: OrchestratusViewModel,
) : (Int) -> Unit {
    override fun invoke(caret: Int) {
        viewModel.updateDraftCaret(caret)
    }
}
