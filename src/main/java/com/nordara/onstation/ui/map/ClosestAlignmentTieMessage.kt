/*
 * Log message supplier; the fixed text is produced only on invocation.
 */
package com.nordara.onstation.ui.map

private class ClosestAlignmentTieMessage() : () -> String {
    override fun invoke() = "closest alignment == second closest alignment"
}
