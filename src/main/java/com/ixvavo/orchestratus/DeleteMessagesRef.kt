/*
 * Two-argument callback that hands the EraseRef list and the String result callback unchanged to
 * the view model's deleteMessages.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.EraseRef
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class DeleteMessagesRef(private val viewModel: OrchestratusViewModel) : (List<EraseRef>, (String) -> Unit) -> Unit {
    override fun invoke(refs: List<EraseRef>, onResult: (String) -> Unit) = viewModel.deleteMessages(refs, onResult)
}
