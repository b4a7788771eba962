/*
 * Callback that hands the path, the call ids and a (FileDiff?, String) result handler unchanged to
 * the view model's loadFileDiff.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.FileDiff
import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class LoadFileDiffRef(private val viewModel: OrchestratusViewModel) : (String, List<String>, (FileDiff?, String) -> Unit) -> Unit {
    override fun invoke(path: String, callIds: List<String>, onResult: (FileDiff?, String) -> Unit) = viewModel.loadFileDiff(path, callIds, onResult)
}
