/*
 * Logs itself, then saves the user-project record through the client's mapper on whichever thread
 * calls invoke.
 */
package com.nordara.onstation.network

import com.nordara.onstation.data.dynamodb.UserProjectAWS
import com.nordara.onstation.log

class AddUserToProjectAction(private val client: AWSClient, val user: UserProjectAWS) : () -> Unit
{
    override fun invoke()
    {
        log(AddUserToProjectLog(this))
        client.mapper.save(user)
    }
}
