/*
 * Handed to log; the JSON of action.user is built again each time invoke runs.
 */
package com.nordara.onstation.network

import com.google.gson.Gson

/**
 * Log text of AddUserToProjectAction: the user-project record it saves, as JSON.
 */
class AddUserToProjectLog(private val action: AddUserToProjectAction) : () -> String
{
    override fun invoke(): String = "saved userproject " + Gson().toJson(action.user)
}
