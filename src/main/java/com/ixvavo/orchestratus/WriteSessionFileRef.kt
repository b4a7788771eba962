/*
 * Three-argument callback that hands the path, the content and a nullable-String result handler
 * unchanged to the view model's writeSessionFile.
 */
package com.ixvavo.orchestratus

import com.ixvavo.orchestratus.ui.OrchestratusViewModel

private class WriteSessionFileRef(private val viewModel: OrchestratusViewModel) : (String, String, (String?) -> Unit) -> Unit {
    override fun invoke(path: String, content: String, onResult: (String?) -> Unit) = viewModel.writeSessionFile(path, content, onResult)
}
