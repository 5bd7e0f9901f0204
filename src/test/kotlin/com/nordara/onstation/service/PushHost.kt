/*
 * Robolectric shadows that answer Firebase's token request inside the test JVM.
 * GoogleApiAvailability always reports Play services as present, and Rpc.send returns a token
 * derived from the request's appid. playServicesOffline makes every request fail with
 * SERVICE_NOT_AVAILABLE, and deliverPush feeds a data message straight to FirebaseMessageService.
 */
package com.nordara.onstation.service

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.android.gms.cloudmessaging.Rpc
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.Robolectric
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.io.IOException
import java.util.UUID

// The host's part that Robolectric does not play for pushes: a device's Google Play services, which the
// Firebase Messaging library asks for this install's FCM registration token. Set for every test in
// src/test/resources/robolectric.properties; the app's code and the library are unchanged. Firebase keeps its
// instances for the JVM, so the tests of one class share one install (and its token).

/** Play services are installed and up to date, as on a device with the Play Store. */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    @Implementation fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}

/** Set by a test: Play services cannot be reached (no network), so each token request fails; counted. */
@Volatile var playServicesOffline = false
@Volatile var tokenRequestsRefused = 0

/** The token issuer: one token per install (its Firebase installation id, "appid"), in the form FCM gives. */
@Implements(Rpc::class)
class ShadowRpc {
    @Implementation fun send(request: Bundle): Task<Bundle> {
        if (playServicesOffline) {
            tokenRequestsRefused++
            return Tasks.forException(IOException("SERVICE_NOT_AVAILABLE"))
        }
        val install = request.getString("appid")!!
        // nameUUIDFromBytes is deterministic, so one appid always gets the same token: the appid,
        // a fixed prefix, then the UUID with its dashes removed.
        val token = "$install:APA91b" + UUID.nameUUIDFromBytes(install.toByteArray()).toString().replace("-", "")
        return Tasks.forResult(Bundle().apply { putString("registration_id", token) })
    }
}

/** Play services hands the app a push as FCM does: the data message, to the app's messaging service. */
fun deliverPush(data: Map<String, String>) {
    // Each map entry becomes a string extra on an intent with the FCM receive action.
    val intent = Intent("com.google.android.c2dm.intent.RECEIVE").apply { data.forEach { (key, value) -> putExtra(key, value) } }
    // The service is created for real and handleIntent is called on the test thread.
    Robolectric.buildService(FirebaseMessageService::class.java, intent).create().get().handleIntent(intent)
}
