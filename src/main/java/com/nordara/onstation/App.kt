/*
 * Sets up process-wide services once at startup and keeps a static reference to the Application in
 * the companion, so top-level helpers can reach a Context without being passed one. onCreate
 * stores that reference first, because later steps read it through stringRes and TinyDB. It then
 * starts the libraries, resets a stored location flag, registers an anonymous Intercom user,
 * starts Flurry only when the current project has a saved code, and configures Amplify. The class
 * also listens to the lifecycle of its own activities and starts the S3 TransferService whenever
 * one resumes.
 */
package com.nordara.onstation

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.multidex.MultiDexApplication

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService
import com.amplifyframework.AmplifyException
import com.amplifyframework.analytics.pinpoint.AWSPinpointAnalyticsPlugin
import com.amplifyframework.auth.cognito.AWSCognitoAuthPlugin
import com.amplifyframework.core.Amplify
import com.esri.arcgisruntime.ArcGISRuntimeEnvironment
import com.flurry.android.FlurryAgent
import com.google.firebase.FirebaseApp
import com.jakewharton.threetenabp.AndroidThreeTen
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.network.LocalServices
import com.nordara.onstation.ui.home.ProjectsViewModel
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import io.intercom.android.sdk.Intercom

class App: MultiDexApplication(), Application.ActivityLifecycleCallbacks {

    var userProfile  = UserProfileAWS()

    override fun onCreate() {
        super.onCreate()
        // Registering itself is what makes onActivityResumed below fire for every activity in the
        // process.
        this.registerActivityLifecycleCallbacks(this)
        // Must come before the lines below that call stringRes or TinyDB(ctx), since both read
        // App.ctx; reading the lateinit earlier throws UninitializedPropertyAccessException.
        ctx = this
        LocalServices.install()
        // Firebase's own init provider does this on a device; a host that runs no providers does not.
        FirebaseApp.initializeApp(this)
        AndroidThreeTen.init(ctx)
        PDFBoxResourceLoader.init(this.applicationContext);
        // Runs on every process start, so use of the user's location is switched off each launch
        // until something sets it again.
        TinyDB(ctx).putBoolean(stringRes(R.string.use_user_location),false)
        ArcGISRuntimeEnvironment.setLicense("YOUR_ARCGIS_LICENSE_KEY")
        // Initialize the Intercom SDK
        Intercom.initialize(
            this,
            "YOUR_INTERCOM_API_KEY",
            "YOUR_INTERCOM_APP_ID"
        );


        Intercom.client().registerUnidentifiedUser()

        // The Flurry code is stored per project under the project name plus
        // ProjectsViewModel.FLURRY_CODE; for project "Site A" the key is "Site A" followed by that
        // suffix. An empty name or an empty code skips Flurry, and event() only logs while a
        // session is active.
        var projectName  = TinyDB(ctx).getString(stringRes(R.string.current_project_name))

        if (projectName.isNotEmpty()) {
            var flurryCode = TinyDB(ctx).getString(projectName + ProjectsViewModel.FLURRY_CODE)
            if (flurryCode.isNotEmpty()) {
                FlurryAgent.Builder()
                    .withLogEnabled(true)
                    .build(this, flurryCode)
            }
        }


        // Plugins have to be added before configure; an AmplifyException is logged and startup
        // carries on without Amplify.
        try {
            Amplify.addPlugin(AWSCognitoAuthPlugin())
            Amplify.addPlugin(AWSPinpointAnalyticsPlugin(this))
            Amplify.configure(applicationContext)
            Log.i("MyAmplifyApp", "Initialized Amplify");
        } catch (error: AmplifyException) {
            Log.e("MyAmplifyApp", "Could not initialize Amplify", error)
        }

    }


    companion object {
        lateinit var ctx: Application
    }

    override fun onActivityPaused(p0: Activity) {
    }

    override fun onActivityStarted(p0: Activity) {
    }

    override fun onActivityDestroyed(p0: Activity) {
    }

    override fun onActivitySaveInstanceState(p0: Activity, p1: Bundle) {
    }

    override fun onActivityStopped(p0: Activity) {
    }

    override fun onActivityCreated(p0: Activity, p1: Bundle?) {
    }

    override fun onActivityResumed(p0: Activity) {
        // Runs on each resume, not once; calling startService on a running service only delivers
        // another start command.
        startService(Intent(applicationContext, TransferService::class.java))
    }

}
