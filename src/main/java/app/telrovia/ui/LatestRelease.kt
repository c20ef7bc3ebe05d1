package app.telrovia.ui

import android.content.Context

import app.telrovia.data.ReleaseUpdateClient

// Checks for a release newer than the installed versionCode.
internal suspend fun latestRelease(context: Context) =
    ReleaseUpdateClient.checkForUpdate(context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode)
