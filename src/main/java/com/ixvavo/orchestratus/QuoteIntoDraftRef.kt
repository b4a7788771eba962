/*
 * String callback that hands text unchanged to the view model's quoteIntoDraft on each call.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class QuoteIntoDraftRef(private val viewModel: OrchestratusViewModel) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.quoteIntoDraft(text)
}
