/*
 * Sends one push notification through Amazon SNS. It converts the device token into the form SNS
 * expects and creates a platform endpoint under the given application ARN. It then re-enables that
 * endpoint with the current token and publishes a JSON message that places the body under the
 * given key. The SNS client calls are synchronous, so run() blocks until each one returns, and any
 * SNS exception propagates out of run().
 */
package com.nordara.onstation.network

import android.util.Base64
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest
import com.amazonaws.services.sns.model.PublishRequest
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest
import com.google.gson.Gson
import com.nordara.onstation.log

class SendUserNotificationRunnable(
    private val client: AWSClient,
    private val isApns: Boolean,
    private val userToken: String,
    private val arn: String,
    private val notificationBody: String,
    private val key: String
) : Runnable {

    override fun run() {
        val createReq = CreatePlatformEndpointRequest()
        // APNS tokens arrive base64-encoded and are sent to SNS as hex
        val token =
            if (isApns) {
                // Flag 0 is Base64.DEFAULT; each decoded byte becomes two lowercase hex digits, so
                // the bytes 0x0A and 0xFF give "0aff".
                Base64.decode(userToken.toByteArray(), 0).map {
                    String.format(
                        "%02x",
                        it
                    )
                }.joinToString(
                    ""
                )
            } else {
                userToken
            }
        log { "token to use\n$token\nusertoken = $userToken" }
        createReq.token = token
        createReq.platformApplicationArn = arn
        val createResponse =
            client.snsClient.createPlatformEndpoint(
                createReq
            )
        log { "created platform endpoint" }

        // When SNS returns no endpoint ARN, nothing further runs and no notification is sent.
        createResponse.endpointArn?.let { endpointArn ->

            val attribs = HashMap<String, String>()
            // Setting Token and Enabled=true brings an existing endpoint up to date in case SNS
            // holds it disabled or with an older token.
            attribs["Token"] = token
            attribs["Enabled"] = "true"
            val endPointRequest =
                SetEndpointAttributesRequest()
            endPointRequest.endpointArn =
                endpointArn
            endPointRequest.withAttributes(attribs)
            log { "made endpoint attrs" }

            // This replaces the map that withAttributes filled with the same map, so the request
            // still carries just the two attributes.
            endPointRequest.attributes = attribs
            client.snsClient.setEndpointAttributes(
                endPointRequest
            )

            val req = PublishRequest()
            // With the json structure, SNS reads the message as a JSON object of per-protocol
            // strings and uses the "default" entry for any protocol that has no entry of its own.
            req.messageStructure =
                "json"
            req.targetArn = endpointArn

            val notieDict =
                Gson().toJson(HashMap<String, String>().apply {
                    this["default"] =
                        "default value"
                    // The key chooses which protocol entry carries notificationBody; a key equal
                    // to "default" would overwrite the fallback text.
                    this[key] = notificationBody
                })
            req.message = notieDict
            println("&*&*${"notificationBody in aws client $notieDict\n$req\n$notificationBody"}")

            // A result is logged only when it is non-null, together with the message ID that SNS
            // assigned.
            client.snsClient.publish(req)?.let { result ->
                log { "Sent notie, message id: ${result.messageId}" }
            }
        }
    }
}
