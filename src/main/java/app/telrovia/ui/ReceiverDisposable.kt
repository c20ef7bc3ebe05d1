/*
 * Unregisters the ride-state receiver from its context when the owning Compose effect is disposed.
 */
package app.telrovia.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult

internal class ReceiverDisposable(
    private val context: Context,
    private val receiver: RideStateReceiver
) : DisposableEffectResult {
    override fun dispose() {
        // The receiver must have been registered on this same context, or Android throws.
        context.unregisterReceiver(receiver)
    }
}
