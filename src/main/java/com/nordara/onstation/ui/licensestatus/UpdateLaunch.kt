package com.nordara.onstation.ui.licensestatus

/**
 * The licence fetch started by an UpdateReceiver; outer is that receiver.
 */
internal class UpdateLaunch(val outer: UpdateReceiver)
