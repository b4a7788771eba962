/*
 * A (SessionRow) -> Unit function object that hands each session row it receives straight to the
 * view model's releaseSession.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ReleaseSessionFunction(
    private val viewModel: OrchestratusViewModel,
) : (SessionRow) -> Unit {
    override fun invoke(session: SessionRow) {
        viewModel.releaseSession(session)
    }
}
