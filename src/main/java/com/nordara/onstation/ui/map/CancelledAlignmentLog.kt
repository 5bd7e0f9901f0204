/*
 * A private function object that returns a constant log message when invoked, so callers can pass
 * it as a lazy message supplier.
 */
package com.nordara.onstation.ui.map

private object CancelledAlignmentLog : () -> String {
    override fun invoke(): String {
        return "cancelled alignment selection"
    }
}
