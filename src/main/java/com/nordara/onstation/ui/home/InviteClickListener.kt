/*
 * Sends a project invitation on tap: it looks up the project by code, builds a message naming the
 * current user and the project, and draws the code onto a bundled invite image. The image is saved
 * as a PNG and shared by FileProvider URI in an ACTION_SEND intent aimed at the default SMS app.
 * An "Invites Sent" analytics event follows when an organization name is stored, whether or not
 * the SMS app opened.
 */
package com.nordara.onstation.ui.home

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.provider.Telephony
import android.view.View

import androidx.core.content.FileProvider

import com.amplifyframework.analytics.AnalyticsEvent
import com.amplifyframework.core.Amplify
import com.nordara.onstation.App
import com.nordara.onstation.R
import com.nordara.onstation.data.ProjectDao
import com.nordara.onstation.data.ProjectRepository
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.e
import com.nordara.onstation.getCurrentUserCachedDetails
import com.nordara.onstation.log
import com.nordara.onstation.stringRes
import com.nordara.onstation.toastError
import com.nordara.onstation.ui.settings.SettingsFragment

import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream

/**
 * code is both the repository lookup key and the number drawn onto the invite image.
 */
class InviteClickListener(
    private val holder: ProjectsFragment.MyProjectsAdapter.ProjectShortNameViewHolder,
    val code: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val db = TinyDB(App.ctx)
        val userDetails = db.getCurrentUserCachedDetails()
        var userFirstName = userDetails.attributes.attributes[SettingsFragment.KEY_FIRST_NAME]
        var userLastName = userDetails.attributes.attributes[SettingsFragment.KEY_LAST_NAME]

        // A null first or last name appears as the word null, because Kotlin string templates
        // print null that way.
        var userFullName = "$userFirstName $userLastName"


        var repository = ProjectRepository(ProjectDao())
        // Throws NullPointerException if the repository has no project with this code.
        var project = repository.getProjectById(code)!!


        val shareMessageTemplate = ("Hello!\r\n\r\n$userFullName has shared No Cost access to OnStation for project ${project.fullName}." +
                "\r\n\r\nOnStation provides a instant jobsite location, displays design layers on the project map, access to project plans and organizes your work chats by location!" +
                "\r\n\r\nClick below to download the app, create an account and gain access to the project by entering the project access code." +
                "\n\nApple App Store\nhttps://apps.apple.com/us/app/onstation/id773501155" +
                "\r\n\r\nGoogle Play Store\nhttps://play.google.com/store/apps/details?id=com.nordara.onstation&hl=en_US\r\n\r\n")
            .plus(project.fullName).plus(" access code is:  ${project.code}")
            .plus("\r\n\r\nVisit https://www.invite-page.example/invite.\r\n\r\nEnjoy Using OnStation!")


        // The decoded resource bitmap is immutable, so it is copied as a mutable ARGB_8888 bitmap
        // before a Canvas can draw on it.
        var bitmap = BitmapFactory.decodeResource(
            holder.adapter.fragment.resources,
            R.drawable.projectinviteimage
        ).copy(Bitmap.Config.ARGB_8888, true)


        val scale = holder.adapter.fragment.resources.displayMetrics.density


        var canvas = Canvas(bitmap)
        var paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = Color.BLACK
        // Size and position are in dp multiplied by density; at density 2.0 the code is drawn 200
        // px tall, at x 400 with its baseline at y 650.
        paint.textSize = 100 * scale
        paint.typeface = Typeface.DEFAULT_BOLD
        canvas.drawText(code.toString(), 200 * scale, 325 * scale, paint)


        // The fixed name means each invite overwrites the last image; createNewFile returns false
        // when the file exists, and FileOutputStream then truncates it.
        val file =
            File(App.ctx.externalMediaDirs[0], "project_invite.png")
        file.createNewFile()


        var bos = ByteArrayOutputStream()
        // PNG is lossless, so compress ignores the quality argument of 0.
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, bos)


        val bitmapdata = bos.toByteArray()

        var fos = FileOutputStream(file)
        fos.write(bitmapdata)
        fos.flush()
        fos.close()

        // Null when the device has no default SMS app, which leads to the error toast below.
        val defaultSmsApp: String? = Telephony.Sms.getDefaultSmsPackage(App.ctx)


        var smsIntent = Intent(Intent.ACTION_SEND)
        var uri = FileProvider.getUriForFile(
            App.ctx, App.ctx.packageName + ".fileprovider", file
        )

        smsIntent.putExtra(Intent.EXTRA_STREAM, uri)


        smsIntent.putExtra(Intent.EXTRA_TEXT, shareMessageTemplate)


        // Same text under the sms_body key, for SMS apps that read that extra instead of
        // EXTRA_TEXT.
        smsIntent.putExtra("sms_body", shareMessageTemplate)


        smsIntent.type = "image/png"
        smsIntent.putExtra("exit_on_sent", true)

        if (defaultSmsApp != null) {
            // Restricting the intent to the default SMS package skips the app chooser.
            smsIntent.setPackage(defaultSmsApp)

            // If the fragment has no activity, the safe call makes the try yield null and the
            // elvis shows the no-default-app toast. An ActivityNotFoundException is logged and
            // gets its own toast.
            try {
                holder.adapter.fragment.activity?.startActivity(smsIntent)
            } catch (e: ActivityNotFoundException) {
                e { e }
                toastError("Unable to open SMS app.")
            } ?: toastError("No default SMS app found.")
        } else {
            toastError("No default SMS app found.")
        }


        var loggedInUser = db.getString(
            holder.adapter.fragment.getString(R.string.logged_in_user)
        )

        var projectName = TinyDB(App.ctx).getString(stringRes(R.string.current_project_name))

        val organizationName = SharedPrefUtils.getStringData(
            holder.adapter.fragment.activity, "organizationName")

        if(!organizationName.isNullOrBlank()){
            val event = AnalyticsEvent.builder()
                .name("Invites Sent")
                .addProperty("Project Name", projectName)
                .addProperty("Company", organizationName)
                .addProperty("User Email", loggedInUser)
                .build()
            log { "InvitesSent event 88" + event }
            Amplify.Analytics.recordEvent(event)
            log {
                "InvitesSent here 88" + Unit
            }
        }

    }
}
