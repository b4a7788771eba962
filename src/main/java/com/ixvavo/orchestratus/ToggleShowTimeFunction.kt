/*
 * Wraps the view model as a no-argument function; every call runs toggleShowTime on it.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ToggleShowTimeFunction(
    private val viewModel: OrchestratusViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleShowTime()
    }
}
