package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable lambda singletons of the embedded camera view.
 */
object `ComposableSingletons$EmbeddedCameraViewKt` {
    /**
     * The cast exposes the RowScope content-slot signature; as an object property, this instance
     * is built once and reused across recompositions.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -276929146,
            tracked = false,
            block = `ComposableSingletons$EmbeddedCameraViewKt$1`,
        ) as Function3<RowScope, Composer, Int, Unit>
}
