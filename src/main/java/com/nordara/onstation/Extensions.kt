/*
 * Top-level helpers used across the app, most of which reach Android through App.ctx and therefore
 * must not run before App.onCreate sets it. They build current-project paths from names stored in
 * TinyDB, and write Crashlytics logs prefixed with the caller's file and method, found by walking
 * the stack. They also wrap Toasty toasts, read status codes on the DynamoDB flag and user models,
 * and store cached JSON with Gson. The rest convert between dp and px and draw a StaticLayout at
 * an offset.
 */
package com.nordara.onstation

import android.content.res.Resources
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.text.StaticLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.annotation.LayoutRes

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.flurry.android.FlurryAgent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.nordara.onstation.data.Project
import com.nordara.onstation.data.TinyDB
import com.nordara.onstation.data.dynamodb.FlagModelAWS
import com.nordara.onstation.data.dynamodb.FlagUserAWS
import com.nordara.onstation.data.dynamodb.UserProfileAWS
import com.nordara.onstation.ui.settings.SettingsFragment

import es.dmoral.toasty.Toasty

/**
 * Passing this as the parent lets the inflated root get layout params from this ViewGroup even
 * when it is not attached.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}

fun String.fullTrim():String{
    return this.trim().replace("\uFEFF","")
}


fun stringRes(id:Int): String{
    return App.ctx.getString(id)
}

/**
 * With an empty stored project name this gives the files directory itself followed by "/".
 */
fun currentProjectDir():String{
    return App.ctx.filesDir.toString() + "/" + TinyDB(App.ctx).getString(
        stringRes(
            R.string.current_project_name
        )
    )
}

fun currentProjectDirForUser():String{

    val tinyDB = TinyDB(App.ctx)

    val currentUser = tinyDB.userDetailsMap

    if(currentUser.isEmpty()) return currentProjectDir()

    val currentUserEmail = currentUser[SettingsFragment.KEY_EMAIL] ?: return currentProjectDir()

    if (currentUserEmail.isNotEmpty()){
        val projectDirForUser = App.ctx.filesDir.toString() + "/" + tinyDB.getString(
            stringRes(
                R.string.current_project_name
            )
        )+"/"+currentUserEmail

        return projectDirForUser
    }else{
        return currentProjectDir()
    }
}

/**
 * Project files sit under the shared project directory, not the per-user one.
 */
fun currentProjectDirForProjectFiles():String{
    return currentProjectDir() + "/Project Files"
}

fun UserProfileAWS.isThisCurrentUser(): Boolean{
    val currentUserEmail = TinyDB(
            App.ctx
        ).getCurrentUserCachedDetails().attributes.attributes[SettingsFragment.KEY_EMAIL]


    return currentUserEmail == this.email
}

/**
 * Without serializeSpecialFloatingPointValues, Gson throws on NaN or Infinity; with it, those
 * values are written out.
 */
var gson: Gson = GsonBuilder()
    .setPrettyPrinting()
    .serializeSpecialFloatingPointValues()
    .create()

/**
 * This relies on every wrapper that calls it living in a file named Extensions.kt. If they are
 * moved or the file is renamed, it returns a frame from the helpers instead of the caller.
 */
fun getStackTrace() : StackTraceElement? {
    val stacktrace = Throwable().stackTrace ?: return null
    // First frame outside this file
    for (i in stacktrace.indices) {
        val ste = stacktrace[i]
        if (ste.fileName != "Extensions.kt") {
            return ste
        }
    }
    return null
}


fun getFileN() : String {
    return getStackTrace()?.fileName ?: "Unknown"
}

fun getClassN() : String {
    return "class " + (getStackTrace()?.className ?: "Unknown")
}

fun getMethodN() : String {
    return "fun " + (getStackTrace()?.methodName ?: "Unknown") + "()"
}

fun getLineN() : String {
    return "line " + (getStackTrace()?.lineNumber ?: "Unknown")
}

fun getFileLink() : String {
    return "(${getStackTrace()?.fileName}:${getStackTrace()?.lineNumber})"
}

/**
 * Set up when this file's class first loads, which happens at App.onCreate's first stringRes call,
 * after FirebaseApp.initializeApp has run.
 */
private val firebaseCrashlytics : FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

fun getCrashlytics() : FirebaseCrashlytics {
    return firebaseCrashlytics
}

fun log(logBlock: () -> String) {
    val logString = logBlock()


    val split = getFileN().split(".")
    // Keeps the last two dot-separated parts of the file name, so "ProjectsViewModel.kt" stays
    // "ProjectsViewModel.kt".
    val fileWithExtension = split[split.lastIndex - 1] + "."+ split[split.lastIndex]



    // Produces e.g. "ProjectsViewModel.kt - fun load() | text".
    firebaseCrashlytics.log(fileWithExtension + " - " + getMethodN() + " | " + logString)
}
fun event(eventBlock: () -> String) {
    // The block runs only when a Flurry session is active, so building the event name costs
    // nothing otherwise.
    if(FlurryAgent.isSessionActive())  FlurryAgent.logEvent(eventBlock())
}

/**
 * A null result from the block logs nothing; a null message logs as empty text before the
 * exception is recorded as non-fatal.
 */
fun e(logBlock: () -> Exception?) {
    val exception = logBlock()
    exception?.let {
        val logString = exception.message ?: ""

        val split = getFileN().split(".")
        val fileWithExtension = split[split.lastIndex - 1] + "."+ split[split.lastIndex]
        firebaseCrashlytics.log(fileWithExtension + " - " + getMethodN() + " | " + logString)
        FirebaseCrashlytics.getInstance().recordException(it);
    }
}

fun cLog(logBlock: () -> String) {
    val logString = logBlock()
    firebaseCrashlytics.log(logString)
}

/**
 * The String overloads and toastError(Int) also log the message to Crashlytics; toast(Int) and
 * toastSuccess(Int) do not.
 */
fun toast(toastMessage: String){
    cLog { toastMessage }
    Toasty.normal(App.ctx,toastMessage).show()
}
fun notImplemented() =  Toasty.normal(App.ctx,stringRes(R.string.feature_under_development)).show()

fun toast(toastMessage: Int){
    Toasty.normal(App.ctx,App.ctx.getString(toastMessage)).show()

}

fun toastSuccess(toastMessage: String){
    cLog { toastMessage }
    Toasty.success(App.ctx,toastMessage).show()

}

fun toastSuccess(toastMessage: Int){
    Toasty.success(App.ctx,App.ctx.getString(toastMessage)).show()

}

fun toastError(toastMessage: String){

    // Posting to the main looper makes this callable from any thread; the toast appears one second
    // later and is not logged.
    Handler(Looper.getMainLooper()).postDelayed(Runnable {
        Toasty.error(App.ctx,toastMessage).show()
    }, 1000)

}

 fun toastWarning(toastMessage: String){

                Toasty.warning(App.ctx,toastMessage).show()

}


fun toastError(toastMessage: Int){

    val message = App.ctx.getString(toastMessage)

    cLog { message }

    Toasty.error(App.ctx,message).show()
}

fun print(any: Any?): String{
    return gson.toJson(any)
}

fun EditText.clear(){
    setText("")
}

/**
 * Status codes: 0 closed, 1 open, 2 urgent.
 */
fun FlagModelAWS.isUrgent():Boolean{
    return status == 2
}
fun FlagModelAWS.isClosed():Boolean{
    return status == 0
}

fun FlagModelAWS.id():String{
    return "$createdDate"
}

fun FlagModelAWS.isOpen():Boolean{
    return status == 1
}


/**
 * These fields are strings, and isNewChat and isNotNewChat are not opposites: any value other than
 * "1" or "0", null included, makes both false.
 */
fun FlagUserAWS.isThisFlagNewToThisUser(): Boolean{
    return isNewFlag== "1"
}

fun FlagUserAWS.userHasNotClickedNewFlag(): Boolean{
    // A value of 0L means the user has not clicked the new flag.
    return newFlagLastSeen ==0L
}

fun FlagUserAWS.isNotNewChat(): Boolean{
    return isNewChat=="0"
}

fun FlagUserAWS.isNewChat(): Boolean{
    return isNewChat=="1"
}

fun UserProfileAWS.getFullName(): String{
    // A null first or last name is printed as "null".
    return "$firstName $lastName"
}

fun UserProfileAWS.getOrganizationName(): String{
   // Throws NullPointerException when organization is null.
   return this.organization!!
}

fun TinyDB.getCurrentUserCachedDetails(): CognitoUserDetails{
   return Gson().fromJson(
       getString(stringRes(R.string.logged_in_user_details)),
       object : TypeToken<CognitoUserDetails>() {}.type
   )
}

fun TinyDB.putProjectList(key:String, list:List<Project>){
   val gson = Gson()
   putString(key, gson.toJson(list))
}

/**
 * An empty stored string returns an empty list rather than being parsed.
 */
fun TinyDB.getProjectList(key:String): List<Project>{
   val gson = Gson()
   val json = getString(key)
   if(json.isEmpty()){
      return ArrayList()
   }else{
      return gson.fromJson(json, object : TypeToken<List<Project?>?>() {}.type)
   }
}

fun UserProfileAWS.isUserLicensed(): Boolean{
    return "active" == this.licenseStatus || "non_renewing" == this.licenseStatus || "trial" == this.licenseStatus
}

/**
 * The result is truncated toward zero using the system display density; at density 2.625, 10.px is
 * 26 and 10.dp is 3.
 */
val Int.dp: Int
    get() = (this / Resources.getSystem().displayMetrics.density).toInt()
val Int.px: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun StaticLayout.draw(canvas: Canvas, x: Float, y: Float) {
    // The save checkpoint lets restoreToCount undo the translation, so the layout is drawn with
    // its origin at (x, y) and the canvas is left as it was.
    val checkpoint = canvas.save()
    canvas.translate(x, y)
    try {
        draw(canvas)
    } finally { // to restore the canvas even if an exception is thrown in draw()
        canvas.restoreToCount(checkpoint)
    }
}

fun breakpoint() {}

// No-op in this build
fun runDebug(block: () -> Unit) {
}

// No-op in this build
fun d(logBlock: () -> String) {
}
