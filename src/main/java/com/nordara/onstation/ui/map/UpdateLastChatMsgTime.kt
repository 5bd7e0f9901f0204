/*
 * Stamps a flag with the current time as its last chat time and saves it. One version suspends
 * while the work runs on the default dispatcher, the other blocks the calling thread.
 */
package com.nordara.onstation.ui.map

import com.nordara.onstation.Helper
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.network.AWSClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

/**
 * Suspends until the save on the default dispatcher finishes, and does nothing if the fragment has
 * no flag.
 */
internal suspend fun CoroutineScope.updateLastChatMsgTime(adapter: ContactsFragment.ProjectContactsAdapter) {
    adapter.fragment.kFlag?.let { flag ->

        async(Dispatchers.Default) {
            flag.lastChatSentDate = Helper.parseDateTime(System.currentTimeMillis())
            AWSClient.instance.saveFlag(flag)
        }.await()
    }
}

/**
 * Stamps the flag with the current time as its last chat time and saves it.
 */
internal fun markFlagWithMostRecentChatTimestampJob(flag: FlagModelAWS) {
    flag.lastChatSentDate = Helper.parseDateTime(System.currentTimeMillis())
    AWSClient.instance.saveFlag(flag)
}
