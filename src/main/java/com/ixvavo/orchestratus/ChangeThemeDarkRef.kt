package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeThemeDarkRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    /**
     * Dark-theme counterpart of ChangeThemeLightRef, and number passes through unchecked.
     */
    override fun invoke(number: Int) = viewModel.changeThemeDark(number)
}
