/*
 * Keeps plans-screen state that outlives view recreation: a read-only text stream with a fixed
 * initial value, and two flags.
 */
package com.nordara.onstation.ui.plans

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class PlansViewModel : ViewModel() {

    private val _text = MutableLiveData<String>().apply {
        value = "This is plans Fragment"
    }
    /**
     * Callers get read-only LiveData, so only this class can change the text.
     */
    val text: LiveData<String> = _text
    /**
     * Both flags are nullable, so unset stays distinct from false; clearData sets both back to
     * null.
     */
    var wasOnProjectPlans: Boolean? = null
    var wentToPdfViewer: Boolean? = null
    fun clearData() {
        wasOnProjectPlans = null
        wentToPdfViewer = null
    }
}
