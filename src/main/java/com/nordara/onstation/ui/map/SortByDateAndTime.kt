/*
 * Orders MessageModel items newest first, by last chat date or, when that is null or empty, by the
 * flag's createdDate converted through Helper.getDateFromMillis.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.Helper
import com.nordara.onstation.data.dynamodb.MessageModel
import java.text.ParseException
import java.util.Comparator
import java.util.Date

class SortByDateAndTime: Comparator<MessageModel> {
    override fun compare(p0: MessageModel?, p1: MessageModel?): Int {
        return try {
            val date2:Date = if (p1?.lastChatSentDate.isNullOrEmpty())
                 Helper.getDateFromMillis(p1?.flagModelAWS!!.createdDate)
            else Helper.parseDateTimeFromString(p1?.lastChatSentDate)
            val date1:Date = if (p0?.lastChatSentDate.isNullOrEmpty())
                Helper.getDateFromMillis(p0?.flagModelAWS!!.createdDate)
            else Helper.parseDateTimeFromString(p0?.lastChatSentDate)

            // Comparing p1 against p0 reverses the order: with p0 at 10:00 and p1 at 11:00 the
            // result is positive, so p1 sorts first.
            date2.compareTo(date1)
        }catch (e: ParseException){
            throw IllegalArgumentException(e)
        }
    }
}
