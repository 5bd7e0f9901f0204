/*
 * Represents one chat message, both as an outgoing payload and as a display item. Builder collects
 * the fields, and build() returns a JsonObject rather than a Message. The companion factories
 * rebuild Messages from PubNub history or live results, or from an unsent payload, and overwrite
 * sentAt before calling initializeCustomProperties. That order matters because timestamp, key and
 * viewType are all derived from sentAt. Fields marked @Transient are skipped by Gson, so only
 * roomId, text, type, senderId, firstName, sentAt and uuid travel in the payload.
 */
package com.nordara.onstation

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.ui.settings.SettingsFragment
import com.pubnub.api.models.consumer.history.PNHistoryItemResult
import com.pubnub.api.models.consumer.pubsub.PNMessageResult
import java.util.UUID

class Message private constructor() : ChatItem() {
    var roomId: Long? = null
        private set
    var text: String? = null
        private set
    @Transient
    var isOwnMessage: Boolean = false
        private set
    @Transient
    var timestamp: String? = null
        private set
    @Transient
    var key: Long? = null
        private set

    var type: String = ""
        private set
    @Transient
    var isSent: Boolean = true
    var senderId: String? = null
        private set
    var firstName: String? = null
        private set

    var sentAt: Long = 0L
        private set
    var uuid: String? = null
        private set

    @Transient
    var isDate: Boolean? = null

    @Transient
    private
    var test: String? = null

    /**
     * The sender identity comes from the cached current user, so a built message always carries
     * the local user's email and first name. Each call also gets a fresh random uuid.
     */
    private constructor(builder: Builder) : this() {
        val user = TinyDB(App.ctx).getCurrentUserCachedDetails()
        senderId = user.attributes.attributes[SettingsFragment.KEY_EMAIL]
        firstName = user.attributes.attributes[SettingsFragment.KEY_FIRST_NAME]

        text = builder.text
        sentAt = builder.timetoken
        type = builder.contentType
        isDate = builder.isDate
        roomId = builder.roomId
        uuid = UUID.randomUUID().toString()
        initializeCustomProperties()

    }

    fun setIsOwnMessage(isOwnMessage: Boolean) {
        this.isOwnMessage = isOwnMessage
    }

    /**
     * Must run after sentAt is final. Dividing by TIMESTAMP_DIVIDER turns a PubNub timetoken,
     * counted in 100 ns units, into milliseconds; for example, 17000000000000000 / 10000 gives
     * 1700000000000 ms. If both emails are null, the comparison still counts as an own message. A
     * date flag overrides the sender-based viewType.
     */
    private fun initializeCustomProperties() {
        val user = TinyDB(App.ctx).getCurrentUserCachedDetails()
        isOwnMessage = (user.attributes.attributes[SettingsFragment.KEY_EMAIL]) == senderId
        timestamp = Helper.parseTime(sentAt / TIMESTAMP_DIVIDER)
        key = Helper.trimTime(sentAt / TIMESTAMP_DIVIDER)
        // 1: own message, 5: other user's message, 9: date header
        viewType = if (isOwnMessage) {
            ChatItem.TYPE_OWN_HEADER_FULL
        } else {
            ChatItem.TYPE_REC_HEADER_FULL
        }
        if (isDate == true) {
            viewType = ChatItem.TYPE_DATE
        }
    }

    /**
     * Alias for type, so callers can read or write the content type under either name.
     */
    var contentType: String
        get() = type
        set(type) {
            this.type = type
        }


    /*
    * Serializes this message into a JsonObject payload.
    * */
    private fun generate(): JsonObject {
        // Converting to a string and parsing it back yields a mutable JsonObject tree that omits
        // the transient fields.
        val json = Gson().toJson(this)
        val element = JsonParser().parse(json)
        val objet = element.asJsonObject
        if (sentAt != 0L) {
            objet.addProperty("sentAt", sentAt)
        }
        return objet
    }

    class Builder {
        var text: String? = null
        var contentType: String = ""
        var timetoken: Long = 0L
        var isDate: Boolean = false

        var roomId: Long = 0L


        /**
         * Throws NumberFormatException if id is not a decimal long.
         */
        fun roomId(id: String): Builder {
            roomId = id.toLong()
            return this
        }

        fun text(text: String?): Builder {
            this.text = text
            return this
        }


        fun contentType(contentType: String): Builder {
            this.contentType = contentType
            return this
        }

        fun timetoken(timetoken: Long): Builder {
            this.timetoken = timetoken
            return this
        }

        fun isDate(isDate: Boolean): Builder {
            this.isDate = isDate
            return this
        }


        /**
         * Builds a throwaway Message only to serialize it, and hands back the payload rather than
         * the Message.
         */
        fun build(): JsonObject {
            return Message(this).generate()
        }
    }

    companion object {
        const val CONTENT_TYPE_TEXT = "T"
        const val CONTENT_TYPE_PHOTO = "P"
        const val CONTENT_TYPE_VIDEO = "V"
        const val CONTENT_TYPE_FILE = "F"
        const val TIMESTAMP_DIVIDER = 10_000L
        fun newBuilder(): Builder {
            return Builder()
        }

        /**
         * sentAt is replaced by the server timetoken, so any sentAt inside the stored entry is
         * ignored.
         */
        fun serialize(message: PNHistoryItemResult): Message {
            val sentMessage = Gson().fromJson(message.entry, Message::class.java)
            sentMessage.sentAt = message.timetoken
            sentMessage.initializeCustomProperties()
            return sentMessage
        }

        /**
         * Same as the history overload, but reads a live message and its timetoken.
         */
        fun serialize(message: PNMessageResult): Message {
            val sentMessage = Gson().fromJson(message.message, Message::class.java)
            sentMessage.sentAt = message.timetoken
            sentMessage.initializeCustomProperties()
            return sentMessage
        }

        /**
         * Multiplying the current time in ms by TIMESTAMP_DIVIDER puts it on the timetoken scale,
         * so the division in initializeCustomProperties recovers the ms value. isSent is cleared
         * only after the derived fields are set.
         */
        fun createUnsentMessage(message: JsonObject?): Message {
            val unsentMessage = Gson().fromJson(message, Message::class.java)
            unsentMessage.sentAt = System.currentTimeMillis() * TIMESTAMP_DIVIDER
            unsentMessage.initializeCustomProperties()
            unsentMessage.isSent = false
            return unsentMessage
        }

        /**
         * initializeCustomProperties is skipped here, so timestamp and key stay null, and the
         * date's sentAt is stored as given.
         */
        fun createDateMessage(date: Long): Message {
            val dateMessage = Message()
            dateMessage.sentAt = date
            dateMessage.viewType = ChatItem.TYPE_DATE
            dateMessage.isDate = true
            return dateMessage

        }
    }

}
