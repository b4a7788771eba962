/*
 * Int callback that hands detail, unchecked, to the view model's changeDetail on each call.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class ChangeDetailRef(private val viewModel: OrchestratusViewModel) : (Int) -> Unit {
    override fun invoke(detail: Int) = viewModel.changeDetail(detail)
}
