package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

/**
 * Forwards id to the light chat background setter without any check.
 */
private class ChangeChatBackgroundLightRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    override fun invoke(id: Int) = viewModel.changeChatBackgroundLight(id)
}
