/*
 * Layout callback that takes a text start and a y position and saves them as the hit anchor, but
 * only when the start matches the current search hit.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.MutableState

// Records where the current search hit was laid out.
internal class HitAnchorUpdate(
    private val currentHit: StreamHit?,
    private val hitAnchor: MutableState<HitAnchor>,
) : (Int, Int) -> Unit {
    override fun invoke(start: Int, y: Int) {
        currentHit?.let { h ->
            if (h.start == start) {
                setHitAnchor(hitAnchor, HitAnchor(start = start, y = y))
            }
        }
    }
}
