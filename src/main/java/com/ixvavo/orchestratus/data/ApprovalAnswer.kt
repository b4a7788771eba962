package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/** {"id": "...", "answer": "allow" | "deny"} */
@Serializable
data class ApprovalAnswer(val id: String, val answer: String)
