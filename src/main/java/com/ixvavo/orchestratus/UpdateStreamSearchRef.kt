/*
 * String callback that passes query unchanged to the view model's updateStreamSearch on every
 * call.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateStreamSearchRef(private val viewModel: OrchestratusViewModel) : (String) -> Unit {
    override fun invoke(query: String) = viewModel.updateStreamSearch(query)
}
