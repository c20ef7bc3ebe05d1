/*
 * Shows one dashboard message through the given snackbar host and suspends until that snackbar is
 * dismissed.
 */
package app.telrovia.ui

import androidx.compose.material3.SnackbarHostState

internal suspend fun showDashboardSnackbar(
    snackbarHostState: SnackbarHostState,
    message: String,
) {
    snackbarHostState.showSnackbar(message)
}
