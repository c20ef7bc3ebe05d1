package app.telrovia.ui

/**
 * Keeps a capture-free composable lambda under its key; the block itself is the instance.
 */
internal fun <T> ComposableLambdaInstance(key: Int, block: T): T = block
