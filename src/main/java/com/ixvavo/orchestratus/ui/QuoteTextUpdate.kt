/*
 * Text-change callback that writes each new quote text into the quoteText state.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.MutableState

// Stores the edited quote text.
internal class QuoteTextUpdate(
    private val quoteText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        setQuoteText(quoteText, text)
    }
}
