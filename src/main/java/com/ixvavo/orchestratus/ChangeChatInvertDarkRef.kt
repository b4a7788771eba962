/*
 * Boolean callback that passes invert unchanged to the view model's dark chat invert setter.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeChatInvertDarkRef(private val viewModel: OrchestratusViewModel) : (Boolean) -> Unit {
    override fun invoke(invert: Boolean) = viewModel.changeChatInvertDark(invert)
}
