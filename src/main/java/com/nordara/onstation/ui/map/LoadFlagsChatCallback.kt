package com.nordara.onstation.ui.map

import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.isThisFlagNewToThisUser
import com.nordara.onstation.log

class LoadFlagsChatCallback(
    private val flagModel: FlagModelAWS,
    private val flagUser: FlagUserAWS,
    private val messageTimestampList: ArrayList<Long>,
    private val fragment: MapFragment
) : MessageHistory.Callback() {
    override fun handleResponse(messages: List<Message>?) {
        if (messages != null) {
            if (messages.isNotEmpty() && !messages[0].isOwnMessage) {
                val message = messages[0]
                // PubNub timetokens are scaled down by 10000 before comparing with the last seen date
                flagModel.hasNewChat = message.sentAt / 10000 > flagUser.lastSeenDate
                println("value from pubnub ${message.sentAt / 10000}")
                println("value of flag user last seen date ${flagUser.lastSeenDate}")
                // Stores the raw sentAt, not the divided value used above.
                messageTimestampList.add(messages[0].sentAt)
            } else {

                // An empty history or own latest message still adds 0, so each response adds
                // exactly one entry.
                messageTimestampList.add(0)
            }
            // Set on every non-null response, including empty or own-message histories.
            flagModel.isNewFlag = flagUser.isThisFlagNewToThisUser()
            // Only refresh once every flag has reported its latest message timestamp
            if (messageTimestampList.isNotEmpty() && messageTimestampList.size == MapFragment.newFlags!!.size) {
                // Once the list outgrows newFlags, later responses never trigger this refresh.
                // Refilled under the lock that showFlags reads the list under.
                synchronized(fragment.kFlags) {
                    fragment.kFlags.clear()
                    fragment.kFlags.addAll(MapFragment.newFlags!!)
                }
                fragment.forceFlagUpdate = true
                fragment.parseFlags(fragment.kFlags)

                log { "show flags from loadFlags" }
                fragment.showFlags()
            }
        }
    }
}
