/*
 * A (String) -> Unit function object that passes each text string unchanged to the view model's
 * updateRules.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateRulesFunction(
    private val viewModel: OrchestratusViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) {
        viewModel.updateRules(text)
    }
}
