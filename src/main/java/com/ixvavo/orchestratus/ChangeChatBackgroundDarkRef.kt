/*
 * Int callback that passes the id, unchecked, to the view model's changeChatBackgroundDark.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeChatBackgroundDarkRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    override fun invoke(id: Int) = viewModel.changeChatBackgroundDark(id)
}
