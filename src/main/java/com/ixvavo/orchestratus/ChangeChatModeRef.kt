/*
 * Int callback that passes mode, unchecked, to the view model's chat mode change.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeChatModeRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    override fun invoke(mode: Int) = viewModel.changeChatMode(mode)
}
