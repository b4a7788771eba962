/*
 * Wraps the view model as a no-argument function that calls send on each invocation.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class SendFunction(
    private val viewModel: OrchestratusViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.send()
    }
}
