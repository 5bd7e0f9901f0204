/*
 * When invoked, limits App Center SDK logging to error-level messages only.
 */
package com.nordara.onstation

import android.util.Log

import com.microsoft.appcenter.AppCenter

internal object AppCenterLogLevel : () -> Unit{
    override fun invoke() { AppCenter.setLogLevel(Log.ERROR) }
}
