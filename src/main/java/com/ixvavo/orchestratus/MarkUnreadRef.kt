/*
 * SessionRow callback that forwards the chosen session unchanged to the view model's markUnread.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class MarkUnreadRef(private val viewModel: OrchestratusViewModel) : (SessionRow) -> Unit {
    override fun invoke(session: SessionRow) = viewModel.markUnread(session)
}
