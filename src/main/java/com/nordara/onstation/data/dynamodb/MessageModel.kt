/*
 * Mutable holder for one chat entry: its last message, date and type, linked flag records, and
 * new/sent markers.
 */
package com.nordara.onstation.data.dynamodb

data class MessageModel(var flagUserId: String, var location: String?, var title: String?, var lastChatMsg: String?, var lastChatSentDate: String?, var lastChatType: String, var flagModelAWS: FlagModelAWS?, var flagUserAWS: FlagUserAWS?, var isNew: Boolean = false, var isSent: Boolean = false) {

    /**
     * Passes nine arguments, so isSent keeps its default of false.
     */
    constructor() : this("", "", "", "", "", "", null, null, false)
}
