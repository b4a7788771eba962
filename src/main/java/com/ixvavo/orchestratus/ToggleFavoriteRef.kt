/*
 * SessionRow callback that forwards the session unchanged to toggleFavorite; because it is
 * private, it is visible only inside its file.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.data.SessionRow
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ToggleFavoriteRef(private val viewModel: OrchestratusViewModel) : (SessionRow) -> Unit {
    override fun invoke(session: SessionRow) = viewModel.toggleFavorite(session)
}
