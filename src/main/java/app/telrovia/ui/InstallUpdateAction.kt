/*
 * Wraps installUpdate in a callback object with no arguments that holds the update state and
 * context.
 */
package app.telrovia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

internal class InstallUpdateAction(
    private val updateState: MutableState<AppUpdateUiState>,
    private val context: Context
) : () -> Unit {
    override fun invoke() = installUpdate(updateState, context)
}
