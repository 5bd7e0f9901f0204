/*
 * A parameterless function object that returns a fixed message saying the closest and
 * second-closest alignments are equal.
 */
package com.nordara.onstation.ui.map

internal object ClosestEqualsSecondClosestMessage : () -> String {
    override fun invoke(): String {
        return "closest alignment == second closest alignment"
    }
}
