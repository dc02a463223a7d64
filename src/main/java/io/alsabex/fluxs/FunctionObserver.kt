/*
 * Adapts a Kotlin function into a lifecycle Observer. Equality and hash code follow the wrapped
 * function, so two wrappers around the same function compare equal.
 */
package io.alsabex.fluxs

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

internal class FunctionObserver<T> internal constructor(
    private val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {

    override fun onChanged(value: T) {
        function.invoke(value)
    }

    override fun equals(other: Any?): Boolean {
        if (other is Observer<*> && other is FunctionAdapter) {
            return this.functionDelegate == other.functionDelegate
        }
        return false
    }

    override fun hashCode(): Int {
        return this.functionDelegate.hashCode()
    }

    override val functionDelegate: Function<*>
        get() = function
}
