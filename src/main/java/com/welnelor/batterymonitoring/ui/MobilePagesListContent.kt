package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope

/**
 * Passes its constructor values unchanged to mobilePagesListContent, in the same order, with the
 * list scope last.
 */
class MobilePagesListContent(
    private val model: LiveViewModel,
    private val text: String,
    private val flag: Boolean,
    private val context: Context,
    private val onFirst: () -> Unit,
    private val onSecond: () -> Unit,
    private val other: Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        mobilePagesListContent(model, text, flag, context, onFirst, onSecond, other, scope)
    }
}
