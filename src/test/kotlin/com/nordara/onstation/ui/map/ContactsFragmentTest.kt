package com.nordara.onstation.ui.map

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.R
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.signIn
import com.nordara.onstation.uniqueEmail
import com.nordara.onstation.views.OnStationCompoundButton
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// A common phone's screen: on Robolectric's 320x470dp default the lists and the map show less than on a phone.
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ContactsFragmentTest {

    private fun rows(activity: android.app.Activity, list: Int) =
        activity.findViewById<RecyclerView>(list)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()

    @Test
    fun aProjectContactAddedToTheFlagJoinsItsChat() {
        val code = seedChatProject()
        val email = confirmedUser()
        val title = "Drain $code"
        val (flag, _) = saveFlagFor(code, email, title)
        // Another member of the project, as their own app leaves them in the tables.
        val colleague = uniqueEmail("dana")
        AWSClient.instance.getMapper().save(UserProfileAWS(id = colleague, email = colleague, firstName = "Dana", lastName = "Lee", jobTitle = "Inspector", organization = "Acme"))
        AWSClient.instance.getMapper().save(UserProjectAWS("$colleague-$code", colleague, "$code", "Chat Project $code", ""))

        val activity = signIn(email)
        openProject(activity, code)
        val chat = openChat(activity, title)
        tap(chat.requireView().findViewById<OnStationCompoundButton>(R.id.contacts))

        val name = "Dana Lee ( Inspector )"
        assertTrue(waitUntil(60) { rows(activity, R.id.project_contacts_recyclerview).any { it.findViewById<TextView>(R.id.user_info).text == name } })
        rows(activity, R.id.project_contacts_recyclerview).first { it.findViewById<TextView>(R.id.user_info).text == name }
            .findViewById<TextView>(R.id.user_action).performClick()

        assertTrue(waitUntil(60) { rows(activity, R.id.in_chat_recyclerview).any { it.findViewById<TextView>(R.id.user_info).text == name } })
        val saved = AWSClient.instance.getMapper().scan(FlagUserAWS::class.java, DynamoDBScanExpression()
            .withFilterExpression("email = :email")
            .withExpressionAttributeValues(mapOf(":email" to AttributeValue().withS(colleague))))
        assertTrue(saved.any { it.flagId == flag.createdDate && it.active })
    }
}
