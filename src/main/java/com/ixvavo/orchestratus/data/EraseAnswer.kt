package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/** {"ok": true, "erased": 2} */
@Serializable
data class EraseAnswer(val ok: Boolean = false, val erased: Int = 0)
