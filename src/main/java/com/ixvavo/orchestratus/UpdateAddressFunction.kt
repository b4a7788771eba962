/*
 * A (String) -> Unit function object that passes each address string unchanged to the view model's
 * updateAddress.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class UpdateAddressFunction(
    private val viewModel: OrchestratusViewModel,
) : (String) -> Unit {
    override fun invoke(address: String) {
        viewModel.updateAddress(address)
    }
}
