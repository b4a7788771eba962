package com.ixvavo.orchestratus.ui

/**
 * Default sits inside the normal range: 38 ≤ 140 ≤ 420.
 */
const val DEFAULT_PROMPT_HEIGHT = 140.0f
const val MIN_PROMPT_HEIGHT = 38.0f
const val MAX_PROMPT_HEIGHT = 420.0f
const val MAX_EXTREME_PROMPT_HEIGHT = 2400.0f

const val SEND_MODE_QUEUE = "queue"
const val SEND_MODE_STEER = "steer"
const val SEND_MODE_ABORT = "abort"
const val DEFAULT_SEND_MODE = SEND_MODE_STEER

/**
 * Holds exactly the three mode constants, so a mode string can be checked by membership.
 */
internal val SEND_MODES: Set<String> = setOf(SEND_MODE_QUEUE, SEND_MODE_STEER, SEND_MODE_ABORT)
