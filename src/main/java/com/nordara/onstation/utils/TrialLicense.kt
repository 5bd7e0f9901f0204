/*
 * Keeps the trial's state as two TinyDB booleans, started and expired, and derives the end day
 * from a start date read through SharedPrefUtils. startTrial sets the started flag and endTrial
 * sets the expired flag. In this object only DEBUG_resetTrial clears them.
 * isTrialLicenseStillValid combines both flags with a text comparison of today against endDate.
 */
package com.nordara.onstation.utils

import com.nordara.onstation.App
import com.nordara.onstation.Helper
import com.nordara.onstation.data.TinyDB
import github.nisrulz.androidutils.sharedpreferences.SharedPrefUtils

/**
 * The local state of the user's trial. Its start date is the one cached in "trialDateFromDynamo"
 * (yyyy-MM-dd) before each startTrial(); the trial lasts TRIAL_DAYS from that day.
 */
object TrialLicense {

    /** The licence-code dialog type of a user licence (CodeDialog.SUBSCRIPTION). */
    const val OPTION_USER = 2

    private const val TRIAL_DAYS = 30
    private const val KEY_TRIAL_STARTED = "IS_TRIAL_STARTED"
    private const val KEY_TRIAL_EXPIRED = "IS_TRIAL_EXPIRED"
    private const val KEY_TRIAL_START_DATE = "trialDateFromDynamo"

    /**
     * A new TinyDB wrapper over App.ctx is built on every access, so this object holds no instance
     * between calls.
     */
    private val tinyDB: TinyDB
        get() = TinyDB(App.ctx)

    /**
     * A missing value reads as "": endDate then returns "", and getTrialStartDateinString falls
     * back to today.
     */
    private val startDate: String
        get() = SharedPrefUtils.getStringData(App.ctx, KEY_TRIAL_START_DATE) ?: ""

    /** The day the trial ends, ISO 8601 (yyyy-MM-dd), or "" when no start date is known. */
    val endDate: String
        get() {
            val start = startDate
            if (start.isBlank()) return ""
            // A cached value that does not begin with a yyyy-MM-dd date makes parse throw a
            // ParseException, which propagates out of endDate.
            val startMillis = java.text.SimpleDateFormat("yyyy-MM-dd").parse(start)!!.time
            return Helper.parseDateTimeIso8601AfterOneMonth(startMillis, TRIAL_DAYS)
        }

    fun startTrial() {
        tinyDB.putBoolean(KEY_TRIAL_STARTED, true)
    }

    fun endTrial() {
        tinyDB.putBoolean(KEY_TRIAL_EXPIRED, true)
    }

    fun isTrialStarted(): Boolean = tinyDB.getBoolean(KEY_TRIAL_STARTED)

    fun hasTrialExpired(): Boolean = tinyDB.getBoolean(KEY_TRIAL_EXPIRED)

    /** A trial can still be offered: none was started or ended on this device. */
    fun isTrialLicenseAvailable(): Boolean = !isTrialStarted() && !hasTrialExpired()

    /** Started, not ended, and today is before the end date. */
    fun isTrialLicenseStillValid(): Boolean {
        val end = endDate
        if (!isTrialStarted() || hasTrialExpired() || end.isEmpty()) return false
        // Compared as text: when both are in the same zero-padded year-month-day form, this orders
        // them by day, so the end day itself already counts as not valid.
        return Helper.parseYearMonthDate(System.currentTimeMillis()) < end
    }

    /** The trial's start day (yyyy-MM-dd); today when none is cached yet. */
    fun getTrialStartDateinString(): String =
        startDate.ifBlank { Helper.parseYearMonthDate(System.currentTimeMillis()) }

    fun DEBUG_endTrial() {
        endTrial()
    }

    fun DEBUG_resetTrial() {
        tinyDB.remove(KEY_TRIAL_STARTED)
        tinyDB.remove(KEY_TRIAL_EXPIRED)
    }
}
