/*
 * A (SessionRow, String) -> Unit function object that forwards a session row and a target group
 * name, in that order, to the view model's moveToGroup.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class MoveToGroupFunction(
    private val viewModel: OrchestratusViewModel,
) : (SessionRow, String) -> Unit {
    override fun invoke(
        session: SessionRow,
        group: String,
    ) {
        viewModel.moveToGroup(session, group)
    }
}
