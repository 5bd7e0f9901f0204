package com.nordara.onstation.utils

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBScanExpression
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import com.nordara.onstation.Helper
import com.nordara.onstation.confirmedUser
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.launchMainActivity
import com.nordara.onstation.network.AWSClient
import com.nordara.onstation.signIn
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class TrialLicenseTest {

    private val day = 24 * 60 * 60 * 1000L

    @Test
    fun aTrialCountsDownAndThenExpires() {
        val email = confirmedUser()
        signIn(email)
        startTrialOnServer(email, daysAgo = 16)
        launchMainActivity() // the start caches the trial date from the profile
        launchMainActivity()
        assertEquals(Helper.parseYearMonthDate(System.currentTimeMillis() + 14 * day), TrialLicense.endDate)
        assertTrue(TrialLicense.isTrialLicenseStillValid())
        assertTrue(waitUntil { "14 \tDay(s) Remaining" in shownDialogText() })

        startTrialOnServer(email, daysAgo = 31)
        launchMainActivity()
        assertTrue(waitUntil { "Trial Period Expired" in shownDialogText() })
        assertEquals("trial_expired", profileOf(email).licenseStatus)
    }

    private fun profileOf(email: String): UserProfileAWS {
        val byEmail = DynamoDBScanExpression().withFilterExpression("email = :v")
            .withExpressionAttributeValues(mapOf(":v" to AttributeValue().withS(email)))
        waitUntil { AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, byEmail).isNotEmpty() }
        return AWSClient.instance.getMapper().scan(UserProfileAWS::class.java, byEmail).first()
    }

    /** The trial as the server keeps it (what AWSClient.assignTrialLicense writes), started [daysAgo]. */
    private fun startTrialOnServer(email: String, daysAgo: Int) {
        val profile = profileOf(email)
        profile.licenseStatus = "trial"
        profile.trialDate = Helper.parseYearMonthDate(System.currentTimeMillis() - daysAgo * day)
        AWSClient.instance.getMapper().save(profile)
    }

    private fun shownDialogText(): String {
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v is TextView && v.isShown) texts += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d -> d.window?.decorView?.let { walk(it) } }
        return texts.joinToString("\n")
    }
}
