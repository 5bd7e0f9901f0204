/*
 * Loads the stored message history of one fixed chat and shows it in a scrolling list. When the
 * view is created, MessageHistory is asked for all messages through the host MainActivity's pubNub
 * client. The callback first resolves sender profiles with one DynamoDB scan per sender email and
 * builds a ChatAdapter over those profiles. It then feeds the messages into the adapter on the UI
 * thread and reveals the list and back button. Messages sent from the fixed email are marked as
 * the user's own.
 */
package com.nordara.onstation.ui.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobile.auth.core.internal.util.ThreadUtils
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.MainActivity
import com.nordara.onstation.Message
import com.nordara.onstation.MessageHistory
import com.nordara.onstation.R
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.log
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.toast
import com.nordara.onstation.views.ChatAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class OnStationLicenseInfoFragment : Fragment() {
    var mChatAdapter: ChatAdapter? = null
    /**
     * Profiles keyed by email, handed to each new ChatAdapter; its contents are replaced on every
     * load.
     */
    private val userDetailsForMessages = HashMap<String, UserProfileAWS>()
    /**
     * Keeps insertion order, so messages stay in history order.
     */
    var mMessages = linkedSetOf<Message>()
    /**
     * Holds whatever ChatAdapter.update returns, or null when no adapter existed.
     */
    var mMessagesIncludingDates: List<Message>? = emptyList()

    private val amyAndJpChatId = "1599838614624"

    private val amysUserProfileEmail = "test.user@mail.example"

    /**
     * Each access looks the view up again through requireView, which throws once the fragment's
     * view is gone.
     */
    private val back get() = requireView().findViewById<View>(R.id.back)
    private val progress_bar get() = requireView().findViewById<View>(R.id.progress_bar)
    private val user_license_recyclerview get() = requireView().findViewById<RecyclerView>(R.id.user_license_recyclerview)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_onstation_license_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as MainActivity).hideNavView()

        // The cast throws if the host activity is not MainActivity.
        MessageHistory.getAllMessages(
            (activity as MainActivity).pubNub,
            amyAndJpChatId,
            null,
            object :
                MessageHistory.Callback() {
                override fun handleResponse(newMessages: List<Message>?) {
                    newMessages?.let {

                        //populate userDetailsForMessage for this chat
                        getEachProfileForChatroom(it)

                        if (it.isNotEmpty()) {
                            mMessages.clear()
                            mMessages.addAll(it)
                            // For example, 25 fetched messages give an index of 25.
                            val currentPaginationIndex = it.size

                            MessageHistory.chainMessages(it, currentPaginationIndex)

                            ThreadUtils.runOnUiThread {
                                // Nothing to show once the user has left the screen.
                                if (view == null) return@runOnUiThread
                                log {
                                    "updating adapter with fetchAllMessages"
                                }
                                // The spinner is hidden before the list appears.
                                progress_bar.visibility = View.GONE
                                //update new batch
                                mMessagesIncludingDates = mChatAdapter?.update(it)
                                user_license_recyclerview.visibility = View.VISIBLE
                                back.visibility = View.VISIBLE
                            }
                        } else {
                            ThreadUtils.runOnUiThread {
                                toast("No more messages")
                            }
                        }
                    }

                    // Reached for null, empty and non-empty responses alike, so the loading flag
                    // is always cleared.
                    MessageHistory.setLoading(false)
                }
            })
        back.setOnClickListener {

            activity?.onBackPressed()
        }
    }

    fun getEachProfileForChatroom(messages: List<Message>) {
        val userEmailsFromMessages = mutableListOf<String>()
        val userDetails = hashMapOf<String, UserProfileAWS>()
        for (message in messages) {
            // Messages without a senderId are neither marked nor looked up.
            message.senderId?.let { userEmail ->
                if (userEmail == amysUserProfileEmail) {
                    message.setIsOwnMessage(true)
                }

                userEmailsFromMessages.add(userEmail)
            }
        }

        // Repeated senders are scanned again, and a later result for the same email overwrites an
        // earlier one.
        for (email in userEmailsFromMessages) {
            val eav = HashMap<String, AttributeValue>()
            eav[":email"] = AttributeValue().withS(email)
            val queryExpression = DynamoDBScanExpression()
                .withFilterExpression("email = :email")
                .withExpressionAttributeValues(eav)
            val result =
                AWSClient.instance.mapper?.scan(UserProfileAWS::class.java, queryExpression)
            result?.forEach { userProfile ->
                val userEmail = userProfile.email!!
                userDetails[userEmail] = userProfile
            }
        }

        userDetailsForMessages.clear()
        userDetailsForMessages.putAll(userDetails)
        mChatAdapter =
            ChatAdapter(userDetailsForMessages, isGroupChat = true, context = this)
        // This scope is not tied to the fragment's lifecycle, so the block can run after the
        // fragment has been destroyed.
        CoroutineScope(Dispatchers.Main).launch {
            // Nothing to set up once the user has left the screen (its view is gone).
            if (view == null) return@launch
            user_license_recyclerview.layoutManager = LinearLayoutManager(requireContext())
            user_license_recyclerview.adapter = mChatAdapter
        }
    }
}
