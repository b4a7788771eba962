/*
 * No-argument callback that calls the view model's connect on every invocation.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ConnectRef(private val viewModel: OrchestratusViewModel) : () -> Unit {
    override fun invoke() = viewModel.connect()
}
