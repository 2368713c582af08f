/*
 * Packs the arguments of mobilePagesListContent into an object that serves as a LazyListScope
 * content lambda. Invoking it forwards every captured value in order, with the given scope last.
 */
package com.welnelor.batterymonitoring.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope

class MobilePagesListContent(
    private val model: LiveViewModel,
    private val identity: String,
    private val kioskActive: Boolean,
    private val context: Context,
    private val onEnable: () -> Unit,
    private val onUpdate: () -> Unit,
    private val hasDraft: Boolean,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        mobilePagesListContent(model, identity, kioskActive, context, onEnable, onUpdate, hasDraft, scope)
    }
}
