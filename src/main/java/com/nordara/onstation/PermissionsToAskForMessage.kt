/*
 * Builds a log message listing the pending permissions, which Gson serializes as a JSON array.
 */
package com.nordara.onstation

import com.google.gson.Gson

internal class PermissionsToAskForMessage(private val permissionsToAskFor: ArrayList<String>) :
    () -> String {
    override fun invoke() = "perms to ask for not empty, ${Gson().toJson(permissionsToAskFor)}"
}
