/*
 * Passes the release to ReleaseUpdateClient.downloadAndVerify and returns its result unchanged.
 */
package app.telrovia.ui

import android.content.Context

import app.telrovia.data.AppRelease
import app.telrovia.data.ReleaseUpdateClient

internal suspend fun downloadApk(context: Context, release: AppRelease) = ReleaseUpdateClient.downloadAndVerify(context, release)
