/*
 * Extension functions that turn off an activity's open or close animation, choosing the platform
 * call by API level.
 */
package io.alsabex.fluxs

import android.app.Activity
import android.os.Build

fun Activity.disableOpenTransition() {
    disableTransition(Activity.OVERRIDE_TRANSITION_OPEN)
}

fun Activity.disableCloseTransition() {
    disableTransition(Activity.OVERRIDE_TRANSITION_CLOSE)
}

private fun Activity.disableTransition(transitionType: Int) {
    // overrideActivityTransition exists from API 34; below that, overridePendingTransition ignores
    // transitionType and clears whichever transition is pending.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        overrideActivityTransition(transitionType, 0, 0)
    } else {
        @Suppress("DEPRECATION")
        overridePendingTransition(0, 0)
    }
}
