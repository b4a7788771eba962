/*
 * String callback that passes mode, unvalidated, to the view model's send mode change.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeSendModeRef(private val viewModel: OrchestratusViewModel) : (String) -> Unit {
    override fun invoke(mode: String) = viewModel.changeSendMode(mode)
}
