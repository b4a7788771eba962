/*
 * A (String) -> Unit function object that passes each query string unchanged to the view model's
 * updateSearch.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateSearchFunction(
    private val viewModel: OrchestratusViewModel,
) : (String) -> Unit {
    override fun invoke(query: String) {
        viewModel.updateSearch(query)
    }
}
