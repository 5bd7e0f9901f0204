/*
 * Callback contract for item taps, taking a message, a position index, or a message whose flag was
 * tapped.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.data.dynamodb.MessageModel

interface onRecycleItemClickListner {
    fun onItemClick(item: MessageModel)
    fun onItemClick(index: Int)
    fun onItemFlagClick(item: MessageModel)
}
