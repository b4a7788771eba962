/*
 * A (SessionRow, String) -> Unit function object that forwards a session row and the notes text,
 * in that order, to the view model's renameSession.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class RenameSessionFunction(
    private val viewModel: OrchestratusViewModel,
) : (SessionRow, String) -> Unit {
    override fun invoke(
        session: SessionRow,
        notes: String,
    ) {
        viewModel.renameSession(session, notes)
    }
}
