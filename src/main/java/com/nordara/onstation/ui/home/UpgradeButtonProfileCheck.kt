/*
 * A no-argument callable that only logs the failed profile lookup for the Upgrade button.
 */
package com.nordara.onstation.ui.home

import com.nordara.onstation.log

object UpgradeButtonProfileCheck : () -> Unit {

    override operator fun invoke() {

        log(UpgradeProfileUnavailableLog)

    }
}
