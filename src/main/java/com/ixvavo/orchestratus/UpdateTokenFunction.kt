/*
 * A (String) -> Unit function object that passes each token string unchanged to the view model's
 * updateToken.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateTokenFunction(
    private val viewModel: OrchestratusViewModel,
) : (String) -> Unit {
    override fun invoke(token: String) {
        viewModel.updateToken(token)
    }
}
