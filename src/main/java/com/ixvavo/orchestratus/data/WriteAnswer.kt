package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/** {"ok": true, "path": "...", "bytes": 123} */
@Serializable
data class WriteAnswer(val ok: Boolean = false, val path: String = "", val bytes: Int = 0)
