/*
 * install replaces the process-wide https URL handler, so only URLs created after it runs are
 * redirected. host is read once, when the object is first used.
 */
package com.nordara.onstation.network

import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

/**
 * The one setting that points the app's outside services at another machine: when the system
 * property "onstation.services" names a host (127.0.0.1 for the stand-ins in stubs/services), every
 * https request to the AWS hosts the app uses goes to that host by plain http, on the port of each
 * service, and PubNub uses it as its origin. Unset, the app talks to the real services.
 */
object LocalServices {

    val host: String? = System.getProperty("onstation.services")

    const val PUBNUB_PORT = 9405

    private var installed = false

    /**
     * Examples: dynamodb.us-east-1.amazonaws.com gives 9402, mybucket.s3.us-east-1.amazonaws.com
     * matches the S3 pattern and gives 9403, and any other host gives null.
     */
    private fun portFor(awsHost: String): Int? = when {
        awsHost.startsWith("cognito-idp.") || awsHost.startsWith("cognito-identity.") -> 9401
        awsHost.startsWith("dynamodb.") -> 9402
        awsHost.startsWith("sns.") -> 9404
        awsHost.matches(Regex("(.+\\.)?s3([.-][a-z0-9-]+)?\\.amazonaws\\.com")) -> 9403
        else -> null
    }

    @Synchronized
    fun install() {
        // With the property unset, every call returns here straight away.
        val target = host ?: return
        if (installed) return
        // Keeps the JDK's own https handler for every other host.
        val defaultHttps = URL("https://localhost/")
        try {
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(u: URL): URLConnection {
                        val port = if (u.host.endsWith(".amazonaws.com")) portFor(u.host) else null
                        // Built on defaultHttps, this URL takes the built-in handler rather than
                        // calling the factory again.
                        port ?: return URL(defaultHttps, u.toExternalForm()).openConnection()
                        var file = u.file
                        // Virtual-host S3 addresses become path-style: /<bucket>/<key>.
                        val bucketEnd = u.host.indexOf(".s3")
                        // Example: photos.s3.amazonaws.com/a.jpg has bucketEnd 6, so the path
                        // becomes /photos/a.jpg. A path-style host has no ".s3" before its start
                        // and keeps its path.
                        if (port == 9403 && bucketEnd > 0) file = "/" + u.host.substring(0, bucketEnd) + file.ifEmpty { "/" }
                        return URL("http", target, port, file).openConnection()
                    }
                }
            }
        } catch (alreadySet: Error) {
            // The factory can be set once per process; the one set first stays.
        }
        // This is set even when another factory was already in place, so later calls skip the
        // attempt.
        installed = true
    }
}
