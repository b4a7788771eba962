/*
 * A (String, Int) -> Unit function object that passes a group name and an integer offset,
 * unchanged and in that order, to moveGroup.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class MoveGroupFunction(
    private val viewModel: OrchestratusViewModel,
) : (String, Int) -> Unit {
    override fun invoke(
        group: String,
        offset: Int,
    ) {
        viewModel.moveGroup(group, offset)
    }
}
