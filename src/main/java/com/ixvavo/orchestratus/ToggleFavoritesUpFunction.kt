/*
 * Wraps the view model as a no-argument function; every call runs toggleFavoritesUp on it.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ToggleFavoritesUpFunction(
    private val viewModel: OrchestratusViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.toggleFavoritesUp()
    }
}
