package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeThemeDarkRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    /**
     * Dark-theme counterpart of ChangeThemeLightRef, and color passes through unchecked.
     */
    override fun invoke(color: Int) = viewModel.changeThemeDark(color)
}
