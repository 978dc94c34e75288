/*
 * Wraps a navigate callback and fixed target as a no-argument function.
 */
package com.lanrovex.trackdrop.ui

private class NavigateToTarget(
    private val navigate: (String) -> Unit,
    private val target: String,
) : () -> Unit {
    override fun invoke() {
        navigate(target)
    }
}
