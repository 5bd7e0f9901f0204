package com.nordara.onstation.data.dynamodb

import com.nordara.onstation.App
import com.nordara.onstation.stringRes
import com.nordara.onstation.R
import com.nordara.onstation.data.TinyDB

class FlagUtils {
    companion object {
        /**
         * Matches the email saved under the logged-in-user key; with none saved nothing matches.
         * An invite matches only a whole address in the list, split at any character an address
         * does not hold. The !! operators throw if createdBy or inviteUsers is null.
         */
        fun createdByThisUserOrUserIsAdded(flag: FlagModelAWS): Boolean {
            val tinyDB = TinyDB(App.ctx)
            val email = tinyDB.getString(stringRes(R.string.logged_in_user))

            return email.isNotEmpty() && (flag.createdBy!! == email || flag.inviteUsers!!.split(Regex("[^\\w.@+-]+")).contains(email))
        }

        fun createdByThisUser(flag: FlagModelAWS): Boolean {
            val tinyDB = TinyDB(App.ctx)
            val email = tinyDB.getString(stringRes(R.string.logged_in_user))

            return flag.createdBy!! == email
        }

        /**
         * Any status code other than 0, 1 or 2 shows as "N/A".
         */
        fun getStatusString(status: Int): String {
            return when (status) {
                FlagModelAWS.CLOSED -> "Closed"
                FlagModelAWS.OPEN -> "Open"
                FlagModelAWS.URGENT -> "Urgent"
                else -> "N/A"
            }
        }
    }
}
