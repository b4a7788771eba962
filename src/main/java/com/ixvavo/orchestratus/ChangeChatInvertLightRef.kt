/*
 * Boolean callback that forwards invert unchanged to the view model's light chat invert setter.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeChatInvertLightRef(private val viewModel: OrchestratusViewModel) : (Boolean) -> Unit {
    override fun invoke(invert: Boolean) = viewModel.changeChatInvertLight(invert)
}
