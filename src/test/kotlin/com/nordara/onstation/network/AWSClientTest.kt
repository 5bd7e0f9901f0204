package com.nordara.onstation.network

import android.util.Base64
import com.nordara.onstation.pushesTo
import com.nordara.onstation.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AWSClientTest {

    @Test
    fun aChatPushGoesToAnAndroidOrAnAppleDeviceByItsToken() {
        // An FCM token is longer than an APNs one; an APNs token arrives base64-encoded and is sent as hex.
        val android = "fcm-${System.nanoTime()}-" + "a".repeat(120)
        AWSClient.instance.sendUserNotification(android, "Flag 7", "Gate \"A\" is open", "17", "Flag 7", "req-1")
        waitUntil { pushesTo(android).isNotEmpty() }
        val push = pushesTo(android).single()
        assertEquals("GCM", push["platform"].asString)
        assertEquals("Gate \"A\" is open", push["payload"].asJsonObject["data"].asJsonObject["body"].asString)

        val apple = System.nanoTime().toString(16).padStart(16, '0')
        // The 16 hex digits become 8 bytes, which are base64-encoded without line breaks; the
        // recorded push is then looked up under the hex form.
        val appleBase64 = Base64.encodeToString(apple.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), Base64.NO_WRAP)
        AWSClient.instance.sendUserNotification(appleBase64, "Flag 7", "Gate closed", "17", "Flag 7", "req-2")
        waitUntil { pushesTo(apple).isNotEmpty() }
        val applePush = pushesTo(apple).single()
        assertEquals("APNS", applePush["platform"].asString)
        assertEquals("Gate closed", applePush["payload"].asJsonObject["aps"].asJsonObject["alert"].asJsonObject["body"].asString)
    }
}
