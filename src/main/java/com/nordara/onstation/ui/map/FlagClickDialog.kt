/*
 * AlertDialog bound to an activity; onCreate adds nothing beyond the base dialog setup.
 */
package com.nordara.onstation.ui.map

import android.app.Activity
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

class FlagClickDialog(val activity: Activity): AlertDialog(activity) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


}
