package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeThemeLightRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    /**
     * number is forwarded unchanged, with no range or format check here.
     */
    override fun invoke(number: Int) = viewModel.changeThemeLight(number)
}
