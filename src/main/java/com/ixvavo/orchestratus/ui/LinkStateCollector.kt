/*
 * Forwards each link state emitted by BridgeCore's flow to the view model's applyLink, one value
 * at a time and in emission order.
 */
package com.ixvavo.orchestratus.ui

import com.ixvavo.orchestratus.data.BridgeCore
import kotlinx.coroutines.flow.FlowCollector

internal class LinkStateCollector(private val model: OrchestratusViewModel) : FlowCollector<BridgeCore.LinkState> {
    override suspend fun emit(value: BridgeCore.LinkState) {
        model.applyLink(value)
    }
}
