/*
 * SessionRow callback that forwards the session unchanged to the view model's openSession on each
 * call.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class OpenSessionRef(private val viewModel: OrchestratusViewModel) : (SessionRow) -> Unit {
    override fun invoke(session: SessionRow) = viewModel.openSession(session)
}
