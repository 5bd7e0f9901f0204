/*
 * Fetches the current Firebase Cloud Messaging registration token when an intent is handled. Once
 * the asynchronous request succeeds, it passes the token to sendRegistrationToServer; failed
 * requests and thrown exceptions are dropped.
 */
package com.nordara.onstation;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            sendRegistrationToServer(task.getResult());
                        }
                    });

        } catch (Exception e) {

        }

    }

    private void sendRegistrationToServer(String token) {
        // Add custom implementation, as needed.
    }
}
