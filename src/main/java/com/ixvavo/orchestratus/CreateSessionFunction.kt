/*
 * A (String, String) -> Unit function object that hands the group and notes, in that order, to the
 * view model's createSession.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class CreateSessionFunction(
    private val viewModel: OrchestratusViewModel,
) : (String, String) -> Unit {
    override fun invoke(
        group: String,
        notes: String,
    ) {
        viewModel.createSession(group, notes)
    }
}
