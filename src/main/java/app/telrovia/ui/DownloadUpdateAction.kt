/*
 * Wraps downloadUpdate in a function object with no arguments that holds the update state,
 * coroutine scope and context, so it can be passed as a click callback.
 */
package app.telrovia.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

internal class DownloadUpdateAction(
    private val updateState: MutableState<AppUpdateUiState>,
    private val coroutineScope: CoroutineScope,
    private val context: Context
) : () -> Unit {
    override fun invoke() = downloadUpdate(updateState, coroutineScope, context)
}
