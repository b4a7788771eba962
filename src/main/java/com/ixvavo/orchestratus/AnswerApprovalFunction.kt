/*
 * A (Boolean) -> Unit function object that forwards each approve flag unchanged to the view
 * model's answerApproval.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class AnswerApprovalFunction(
    private val viewModel: OrchestratusViewModel,
) : (Boolean) -> Unit {
    override fun invoke(approve: Boolean) {
        viewModel.answerApproval(approve)
    }
}
