/*
 * Holds a row-scoped button label, showing the text that tr returns for an English and a Thai
 * string, as one keyed composable lambda kept in a singleton field.
 */
package com.welnelor.batterymonitoring.ui.scan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.welnelor.batterymonitoring.i18n.tr

/**
 * Composable lambda singletons of the embedded camera view.
 */
object `ComposableSingletons$EmbeddedCameraViewKt` {
    /**
     * The unchecked cast gives the lambda a row-scope receiver plus the Composer and Int
     * parameters; tracked is false.
     */
    @Suppress("UNCHECKED_CAST")
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(
            key = -276929146,
            tracked = false,
            block = AllowCameraLabel,
        ) as Function3<RowScope, Composer, Int, Unit>
}

/** The camera permission button's label. */
internal val AllowCameraLabel: @Composable RowScope.() -> Unit = {
    Text(tr("Allow camera", "อนุญาตกล้อง"))
}
